package com.android.tools.lightbuild.internal.api.skyframe.artifact

import java.io.File

/**
 * A lazily or dynamically evaluated value.
 *
 * Providers allow artifacts and actions to refer to values that might not be known during the
 * configuration phase but will be available during the execution phase.
 *
 * @param T The type of value supplied by this provider.
 */
fun interface Provider<out T : Any> {

  /**
   * Retrieves the current value of the provider.
   *
   * @return The resolved value.
   */
  fun get(): T
}

/** Converts a [File] into a [Provider] returning itself. */
fun File.asProvider(): Provider<File> = StaticFileProvider(this)
