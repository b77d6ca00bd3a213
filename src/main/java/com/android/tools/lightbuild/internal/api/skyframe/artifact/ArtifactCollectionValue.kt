package com.android.tools.lightbuild.internal.api.skyframe.artifact

import com.google.devtools.build.skyframe.SkyValue
import java.io.File

/**
 * SkyValue providing the files of materialized artifacts.
 * Includes the list of File objects and optional SHA-256 digests.
 */
data class ArtifactCollectionValue<T : FileSystemType>(
  val files: List<File>,
  val sha256Digests: List<String> = emptyList()
) : SkyValue {
  /**
   * Returns the paths of the artifacts in the collection.
   */
  fun getPaths(): List<String> = files.map { it.path }
}
