package com.android.tools.lightbuild.internal.api.skyframe.artifact

import com.google.devtools.build.skyframe.SkyFunctionName
import com.google.devtools.build.skyframe.SkyKey

/**
 * SkyKey for the single file of a [SingleArtifact] in a module.
 */
data class ArtifactKey<T : FileSystemType>(
  val modulePath: String,
  val artifact: SingleArtifact<T>
) : SkyKey {
  /**
   * Equality covers module path and artifact, so each pair maps to one Skyframe node.
   */
  override fun functionName(): SkyFunctionName = FUNCTION_NAME

  companion object {
    /**
     * Hermetic: the file is derived only from tracked dependencies.
     */
    val FUNCTION_NAME: SkyFunctionName = SkyFunctionName.createHermetic("ARTIFACT_PROVIDER")
  }
}
