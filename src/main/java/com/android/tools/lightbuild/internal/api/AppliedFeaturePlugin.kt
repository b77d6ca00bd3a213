/*
 * Extends AppliedPlugin with a FeatureMetadata alongside the plugin and its capability type; all
 * three are fixed at construction.
 */
package com.android.tools.lightbuild.internal.api

import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.FeatureMetadata
import com.android.tools.lightbuild.internal.api.plugin.Plugin

class AppliedFeaturePlugin(
    plugin: Plugin,
    pluginType: CapabilityType,
    val metadata: FeatureMetadata
) : AppliedPlugin(plugin, pluginType)
