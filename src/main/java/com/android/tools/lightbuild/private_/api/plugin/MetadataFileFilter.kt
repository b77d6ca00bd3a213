package com.android.tools.lightbuild.private_.api.plugin

import java.io.File
import java.io.FileFilter

/**
 * A filter that accepts files whose name equals the given plugin metadata file name.
 */
class MetadataFileFilter(private val metadataFileName: String) : FileFilter {
  /**
   * The match is on the exact, case-sensitive file name only, so directories with that name are
   * accepted too.
   */
  override fun accept(file: File): Boolean {
    return file.name == metadataFileName
  }
}
