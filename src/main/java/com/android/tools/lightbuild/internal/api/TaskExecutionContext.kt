package com.android.tools.lightbuild.internal.api

interface TaskExecutionContext {
  /**
   * Accepts any value, nullable included, unlike printerrln which takes only a String.
   */
  fun println(message: Any?)
  fun printerrln(message: String)

  /**
   * Reports progress of the task execution.
   *
   * @param percentage - percentage of the task execution.
   * @param status - status of the task. E.g. "Compiling sources...".
   */
  fun onProgress(percentage: Int? = null, status: String? = null) {}
}
