/*
 * Wraps a fixed File as a Provider whose get always returns it.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

import java.io.File

data class StaticFileProvider(private val file: File) : Provider<File> {
  override fun get(): File = file

  override fun toString(): String = file.path
}
