/*
 * Same shape as the feature variant but carries PluginMetadata; plugin, capability type and
 * metadata are read-only once constructed.
 */
package com.android.tools.lightbuild.internal.api

import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.Plugin
import com.android.tools.lightbuild.internal.api.plugin.PluginMetadata

class AppliedPlatformPlugin(
    plugin: Plugin,
    pluginType: CapabilityType,
    val metadata: PluginMetadata
) : AppliedPlugin(plugin, pluginType)
