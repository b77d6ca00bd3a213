package com.android.tools.lightbuild.internal.api

/**
 * Inputs that are consumed by [Task].
 * This typically might be source files, dependency descriptors, build variables, etc.
 */
interface TaskInputs {
  /**
   * Represents property of the task.
   *
   * @param name - name of the property.
   * @param value - value of the property.
   */
  fun property(name: String, value: Any?)

  /**
   * Represents file that is consumed by the task.
   *
   * @param path - path to the file.
   */
  fun file(path: String)

  /**
   * Represents directory that is consumed by the task.
   *
   * @param path - path to the directory.
   */
  fun dir(path: String)
}
