package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * Properties of a feature dependency.
 */
@Serializable
data class DependencyProperties(
    val exported: Boolean = false,
    val extendsFrom: String? = null,
    val lockFileScope: String? = null,
)
