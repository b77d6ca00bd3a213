/*
 * Abstract base holding a plugin and its capability type as read-only properties for its
 * subclasses.
 */
package com.android.tools.lightbuild.internal.api

import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.Plugin

abstract class AppliedPlugin(
    val plugin: Plugin,
    val pluginType: CapabilityType
)
