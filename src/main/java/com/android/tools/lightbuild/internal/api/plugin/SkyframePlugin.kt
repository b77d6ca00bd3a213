package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.skyframe.artifact.Artifacts

/**
 * This interface is supposed to be implemented by plugin authors.
 */
interface SkyframePlugin {

  /**
   * Loads the extensions from [rawConfig].
   *
   * By default this wraps the result of [loadExtension], or returns an empty map if there is none.
   */
  fun loadExtensions(rawConfig: Map<String, Any>): Map<String, Any?> {
    // A null from loadExtension yields an empty map; otherwise the single pair becomes a one-entry
    // map keyed by its first element.
    return loadExtension(rawConfig)?.let { mapOf(it) } ?: mapOf()
  }

  /** Loads a single extension from [rawConfig], or returns null if there is none. */
  fun loadExtension(rawConfig: Map<String, Any>): Pair<String, Any?>? {
    // Plugins overriding neither method contribute no extensions.
    return null
  }

  /** Configures artifacts in the build graph. */
  fun configureArtifacts(module: Module, artifacts: Artifacts) {}
}
