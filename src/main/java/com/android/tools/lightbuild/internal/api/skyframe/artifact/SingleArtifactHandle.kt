package com.android.tools.lightbuild.internal.api.skyframe.artifact

import java.io.File

/**
 * A handle providing the mechanism to define how a single artifact is produced in the engine.
 *
 * Artifact handles provide the reification layer between the DSL and the execution engine. They
 * define fixed output locations or transformation rules enforced by the engine.
 *
 * @param T The file system type of the artifact.
 */
interface SingleArtifactHandle<T : FileSystemType> {

  /**
   * Registers an action to fulfill this artifact at a fixed and resolved location.
   *
   * This is the standard way to produce artifacts using actions.
   *
   * @param name The name of the producer.
   * @param configure A lambda that builds the action to produce the artifact.
   */
  fun setProducer(
      name: String,
      configure: (OutputSlot<T>) -> Action,
  )

  /**
   * Registers a transformation that deterministically derives this artifact from a source artifact.
   *
   * @param name The name of the transformation.
   * @param configure A lambda that defines the transformation from source to destination.
   */
  fun transform(
      name: String,
      configure: (source: Provider<out File>, target: OutputSlot<T>) -> Action,
  )
}
