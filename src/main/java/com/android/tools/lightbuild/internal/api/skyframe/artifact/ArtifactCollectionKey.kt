/*
 * Keys the Skyframe node for one multiple artifact's files in a module; equal module path and
 * artifact give the same node.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

import com.google.devtools.build.skyframe.SkyFunctionName
import com.google.devtools.build.skyframe.SkyKey

/**
 * SkyKey for the files of a [MultipleArtifact] in a module.
 */
data class ArtifactCollectionKey<T : FileSystemType>(
  val modulePath: String,
  val artifact: MultipleArtifact<T>
) : SkyKey {
  override fun functionName(): SkyFunctionName = FUNCTION_NAME

  companion object {
    /**
     * Hermetic: the file list depends only on declared dependencies.
     */
    val FUNCTION_NAME: SkyFunctionName = SkyFunctionName.createHermetic("ARTIFACT_COLLECTION_PROVIDER")
  }
}
