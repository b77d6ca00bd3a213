package com.android.tools.lightbuild.internal.api.skyframe.artifact

/**
 * An action that executes a subprocess.
 *
 * Execution is delegated to [ActionExecutionContext.spawn].
 */
interface SpawnAction : Action {
  /**
   * Returns the command line to be executed. Use this version for contextual command generation
   * where the command depends on execution-time context (work directory, materialized inputs,
   * etc.). Defaults to the static [getCommandLine] without context.
   *
   * @param context The [ActionExecutionContext] for the execution.
   * @return The full command as a list of strings (executable + arguments)
   */
  fun getCommandLine(context: ActionExecutionContext): List<String> = getCommandLine()

  /**
   * Returns the command line to be executed. Use this version for static command generation that
   * doesn't depend on execution-time context. Defaults to an empty list.
   *
   * @return The full command as a list of strings (executable + arguments)
   */
  fun getCommandLine(): List<String> = emptyList()

  /**
   * Returns the environment variables for the spawn. Use this version for contextual environment
   * generation where environment variables depend on execution-time context. Defaults to the
   * static [getEnvironment] without context.
   *
   * @param context The [ActionExecutionContext] for the execution.
   * @return A map of environment variable names to their values.
   */
  fun getEnvironment(context: ActionExecutionContext): Map<String, String> = getEnvironment()

  /**
   * Returns the environment variables for the spawn. Use this version for static environment
   * generation that doesn't depend on execution-time context.
   *
   * @return A map of environment variable names to their values. Defaults to an empty map.
   */
  fun getEnvironment(): Map<String, String> = emptyMap()

  /**
   * Spawning goes through the context, which calls back into the getCommandLine and getEnvironment
   * overloads; overriding neither leaves an empty command line.
   */
  override fun execute(context: ActionExecutionContext): ExecutionResult = context.spawn(this)
}
