package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * Encapsulates an output.
 */
@Serializable
data class Output(
    val extensionName: String = "",
    val outputLocation: String? = null,
    val description: String? = null,
)
