package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * Maps from capability ids to their definitions.
 */
@Serializable
data class FeatureCapability(
    val types: Map<String, FeatureCapabilityType>,
)
