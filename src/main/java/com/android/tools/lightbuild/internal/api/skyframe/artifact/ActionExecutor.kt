package com.android.tools.lightbuild.internal.api.skyframe.artifact

/**
 * Interface for executing actions.
 */
interface ActionExecutor {
  /**
   * Executes the action and returns the execution result.
   */
  fun execute(
    action: Action,
    context: ActionExecutionContext? = null
  ): ExecutionResult
}
