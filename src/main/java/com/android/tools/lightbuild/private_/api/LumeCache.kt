package com.android.tools.lightbuild.private_.api

import java.io.File

/**
 * Lume cache directory resolution.
 *
 * Priority: override > LUME_DEPENDENCY_CACHE env var > TEST_TMPDIR + "/.lightbuild/m2-cache" > user.home + ".lightbuild/m2-cache"
 *
 * The getEnv and getProperty parameters allow callers to inject custom sources.
 */
object LumeCache {

  /** Environment variable name for overriding the cache directory. */
  const val LUME_DEPENDENCY_CACHE_ENV: String = "LUME_DEPENDENCY_CACHE"

  /**
   * Resolve the Lume cache directory.
   *
   * @param override Explicit override path (highest priority).
   * @param getEnv Function to read environment variables. Defaults to [System.getenv].
   * @param getProperty Function to read system properties. Defaults to [System.getProperty].
   */
  fun getCacheDir(
    override: File? = null,
    getEnv: (String) -> String? = { System.getenv(it) },
    getProperty: (String) -> String? = { System.getProperty(it) },
  ): File {
    // Each source returns at once, so a lower-priority source is read only when all higher ones
    // are absent.
    if (override != null) return override
    getEnv(LUME_DEPENDENCY_CACHE_ENV)?.let { return File(it) }
    // With TEST_TMPDIR set, the cache goes under a per-test directory, e.g. "/tmp/t1" gives
    // "/tmp/t1/.lightbuild/m2-cache".
    getEnv("TEST_TMPDIR")?.let { return File(it, ".lightbuild/m2-cache") }
    // With no user.home, the cache resolves relative to the working directory.
    val home = getProperty("user.home") ?: "."
    return File(home, ".lightbuild/m2-cache")
  }
}
