/*
 * Keys file-state lookups by an absolute, normalized path, so different spellings of one location
 * compare equal and hash alike. Relative paths resolve against the working directory when the key
 * is built.
 */
package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.skyframe.artifact.FileBackedKey
import com.google.devtools.build.skyframe.SkyFunctionName
import java.io.File

/** SkyKey for the state of a file, identified by its absolute, normalized path. */
class FileStateKey(rawFilePath: String) : FileBackedKey {
  val filePath: String = File(rawFilePath).absoluteFile.normalize().path

  constructor(file: File) : this(file.absoluteFile.normalize().path)

  override val file: File get() = File(filePath)

  override fun functionName(): SkyFunctionName = FUNCTION_NAME

  operator fun component1(): String = filePath

  /**
   * Only filePath counts, so FileStateKey("a/../b") equals FileStateKey("b").
   */
  override fun equals(other: Any?): Boolean = this === other || (other is FileStateKey && filePath == other.filePath)

  override fun hashCode(): Int = filePath.hashCode()

  override fun toString(): String = "FileStateKey(filePath=$filePath)"

  companion object {
    val FUNCTION_NAME: SkyFunctionName = SkyFunctionName.createNonHermetic("FILE_STATE")
  }
}
