/*
 * Moves a temporary lockfile onto the lockfile path with LumeFileUtils.safeMove.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.util.LumeFileUtils

import java.io.File

private suspend fun moveTempLockfile(tempFile: File?, lockfile: File) {
  // A null tempFile throws NullPointerException here.
  LumeFileUtils.safeMove(tempFile!!, lockfile)
}
