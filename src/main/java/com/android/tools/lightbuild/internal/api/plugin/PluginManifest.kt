/*
 * Serializable manifest holding exactly one of plugin or feature metadata, checked whenever an
 * instance is built.
 */
package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

@Serializable
data class PluginManifest(
  val plugin: PluginMetadata? = null,
  val feature: FeatureMetadata? = null,
) {
  init {
    // Both blocks set or both absent throws IllegalArgumentException.
    require((plugin != null) != (feature != null)) {
      "plugin.yaml must contain either a 'plugin' or a 'feature' block, but not both"
    }
  }
}
