package com.android.tools.lightbuild.internal.api.skyframe.artifact

import com.google.devtools.build.skyframe.SkyKey

/**
 * An [Action] represents a unit of work that transforms inputs into outputs.
 */
interface Action {
  /**
   * Unique identifier within the module.
   */
  val id: String

  /**
   * Output slots this action fills; consumers look up an artifact's file among these slots after
   * execution.
   */
  val outputs: List<OutputSlot<*>>

  /**
   * List of SkyKeys that this [Action] depends on. Empty by default.
   */
  val inputs: List<SkyKey>
    get() = emptyList()

  /**
   * Execute the action using the provided [ActionExecutionContext].
   */
  fun execute(context: ActionExecutionContext): ExecutionResult
}
