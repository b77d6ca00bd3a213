/*
 * Detects the host platform once, at first use, from the lowercased os.name property, and exposes
 * it with the user home directory and boolean flags derived from it.
 */
package com.android.tools.lightbuild.internal.api.util

import java.nio.file.Path
import java.nio.file.Paths

object HostInfo {
  val platform: Platform =
      run {
        val os = System.getProperty("os.name")?.lowercase() ?: ""
        when {
          os.contains("linux") -> Platform.LINUX
          // Tested before win, since darwin also contains win.
          os.contains("mac") || os.contains("darwin") -> Platform.MAC
          os.contains("win") -> Platform.WINDOWS
          else -> Platform.UNRECOGNIZED
        }
      }

  val userHome: Path =
      Paths.get(System.getProperty("user.home") ?: throw RuntimeException("user.home is not set"))

  val isWindows: Boolean = platform == Platform.WINDOWS
  val isMac: Boolean = platform == Platform.MAC
  val isLinux: Boolean = platform == Platform.LINUX
}
