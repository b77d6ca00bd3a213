package com.android.tools.lightbuild.internal.api.skyframe.artifact

import java.io.File

/**
 * A slot representing a specific output location for an artifact, bound to a specific action or
 * target.
 *
 * Slots allow artifacts to be produced by specific consumers (like a compiler or a linker) at
 * fixed or dynamic locations determined by those consumers.
 *
 * @param T The file system type of the artifact.
 * @property artifact The artifact this slot belongs to.
 * @property provider The provider supplying the concrete destination [File].
 */
data class OutputSlot<T : FileSystemType>(
    val artifact: Artifact<T>,
    val provider: Provider<out File>,
) : Provider<File> by provider {

  /**
   * A slot whose provider cannot resolve yet must still print, so any exception from get() becomes
   * a placeholder instead of propagating.
   */
  override fun toString(): String {
    val name = artifact.name
    val path =
        try {
          provider.get().path
        } catch (e: Exception) {
          "<unassigned>"
        }
    return "OutputSlot($name ➔ $path)"
  }
}
