package com.android.tools.lightbuild.internal.api.skyframe.artifact

import com.google.devtools.build.skyframe.SkyValue
import java.io.File

/**
 * SkyValue capturing the outcome of an action execution.
 * Includes list of output slots and an optional map of their SHA-256 digests.
 */
data class ActionResultValue(
  val outputs: List<OutputSlot<*>>,
  val outputDigests: Map<Artifact<*>, String> = emptyMap()
) : SkyValue {

  /**
   * Returns the file for a materialized artifact.
   * Returns null if the artifact is not found.
   */
  operator fun get(artifact: Artifact<*>): File? {
    // getSlot(artifact) will return null if not found in outputs.
    return getSlot(artifact)?.get()
  }

  /**
   * Returns the output slot for an artifact.
   * Returns null if the artifact is not found.
   */
  fun getSlot(artifact: Artifact<*>): OutputSlot<*>? =
    outputs.find { it.artifact == artifact }
}
