package com.android.tools.lightbuild.internal.api

/**
 * Produced by [Task] output.
 */
interface TaskOutputs {
  /**
   * Represents file that is produced by task.
   *
   * @param path - path to the file.
   */
  fun file(path: String)

  /**
   * Represents directory that is produced by task.
   *
   * @param path - path to the directory.
   */
  fun dir(path: String)

  /**
   * Defines condition at which task can rely on compile cache.
   *
   * @param condition - lambda that defines cacheability criteria.
   */
  fun cacheIf(condition: () -> Boolean)
}
