package com.android.tools.lightbuild.internal.api

/**
 * Task view.
 */
interface Task {
  /**
   * Denotes name of the task.
   */
  val name: String

  /**
   * Represents inputs of the task.
   * Usually inputs is something on what task depends on. E.g. source files, configuration settings, etc.
   */
  val inputs: TaskInputs

  /**
   * Represents output produced by task.
   */
  val outputs: TaskOutputs

  /**
   * Contains names of the tasks that this task depends on.
   */
  val dependsOn: Set<String>
}
