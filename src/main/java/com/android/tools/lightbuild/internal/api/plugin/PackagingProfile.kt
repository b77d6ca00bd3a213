package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * Encapsulates a packaging profile.
 */
@Serializable
data class PackagingProfile(
    val description: String? = null,
    val defaultOutput: String? = null,
    val isDefault: Boolean = false,
    val isImplicit: Boolean = true
)
