package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * Capability metadata of a plugin.
 *
 * [types] is a list of maps from a key to its [CapabilityType].
 */
@Serializable
public data class PluginCapabilities(
    val platform: String,
    val types: List<Map<String, CapabilityType>> = emptyList(),
)
