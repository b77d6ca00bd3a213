package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * Declares a dependency on another plugin with an optional version constraint.
 *
 * [min] is the lower version bound and [max] the optional upper bound.
 */
@Serializable
public data class PluginDependency(
    val id: String,
    val min: String = "",
    val max: String? = null,
)
