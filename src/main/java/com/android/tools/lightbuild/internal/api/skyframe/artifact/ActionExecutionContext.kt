package com.android.tools.lightbuild.internal.api.skyframe.artifact

import com.android.tools.lightbuild.internal.api.skyframe.FileStateKey
import com.google.devtools.build.skyframe.SkyKey
import java.io.File

/**
 * Context passed to actions during execution.
 */
interface ActionExecutionContext {
  /**
   * Runs a spawn action.
   */
  fun spawn(action: SpawnAction): ExecutionResult

  /**
   * Resolves a SkyKey as an input file (e.g. [ArtifactKey] or similar).
   * Throws unless overridden.
   */
  fun getInputFile(key: SkyKey): File {
    // Reached only when an implementation does not override this, so the action fails rather than
    // reading a missing input.
    error("getInputFile not implemented for $key")
  }

  /**
   * Resolves a collection-valued input (e.g. [ArtifactCollectionKey]).
   * Throws unless overridden.
   */
  fun getInputFiles(key: ArtifactCollectionKey<*>): List<File> {
    // Same rule as getInputFile: callers must use a context that overrides this for collection
    // inputs.
    error("getInputFiles not implemented for $key")
  }

  /**
   * Reads the content of an input directly from Skyframe without requiring a file layout.
   * Throws unless overridden.
   */
  fun readInput(key: FileStateKey): ByteArray? {
    // Nullable return lets an implementation report no content, but this default throws instead of
    // returning null.
    error("readInput not implemented for $key")
  }

  /**
   * Logs an informational message. Does nothing by default.
   */
  fun logInfo(message: String) {}
}
