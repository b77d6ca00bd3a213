package com.android.tools.lightbuild.internal.api.util

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.delay

/**
 * Centralized filesystem utilities for Lume to ensure consistent low-level I/O behavior and atomic
 * operations across the engine.
 */
object LumeFileUtils {

  /**
   * Performs a safe move of a file from [source] to [destination], employing [maxRetries]
   * to handle transient I/O errors or locks.
   */
  suspend fun safeMove(source: File, destination: File, maxRetries: Int = 20) {
    var lastError: Exception? = null
    // A maxRetries of zero or less skips the loop and throws the IOException without trying.
    for (retry in 1..maxRetries) {
      try {
        // Any exception from the atomic move, not just an unsupported one, triggers the replacing
        // fallback.
        try {
          // Try for atomic move first
          Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
          // Fall back to a non-atomic move if the atomic move failed
          // (e.g. across different filesystems).
          Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        return
      } catch (e: Exception) {
        lastError = e
        // Linear backoff: retry n waits 50·n ms, so the default 20 retries wait up to 10.5 s in
        // total.
        delay(50L * retry)
      }
    }
    // lastError is set by every failed attempt, so the fallback message only appears when no
    // attempt ran.
    throw lastError ?: IOException("Failed to move $source to $destination after $maxRetries retries")
  }
}
