package com.android.tools.lightbuild.internal.api

/**
 * A set of IDs used to identify common problems.
 *
 * IDs are in UpperCamelCase format.
 *
 * The ID itself is intended to be the same regardless of the issue message. Use [ProblemReporter]'s
 * `detail1` and `detail2` parameters for dynamic data.
 */
object ProblemIds {
  /**
   * IDs are meant to stay the same across messages, so changing a value breaks anything matching
   * on the old string.
   */
  const val BUILD_FAILED = "BuildFailed"

  /**
   * Errors raised while fetching or caching dependencies and export resources.
   */
  const val FETCH_ERROR = "FetchError"
  const val DEPENDENCY_CACHE_ERROR = "DependencyCacheError"
  const val CORRUPT_CACHE = "CorruptCache"
  const val GRADLE_EXPORT_RESOURCE_MISSING = "GradleExportResourceMissing"

  /**
   * Errors from plugins, task caching, resolution, lockfiles and the IDE model.
   */
  const val PLUGIN_ERROR = "PluginError"
  const val TASK_CACHE_ERROR = "TaskCacheError"
  const val DEPENDENCY_RESOLUTION_ERROR = "DependencyResolutionError"
  const val LOCKFILE_ERROR = "LockfileError"
  const val IDE_MODEL_ERROR = "IdeModelError"

  const val LOCK_GENERATOR_USAGE = "LockGeneratorUsage"

  /**
   * Errors in configuration, such as an unknown source set name or a circular dependency.
   */
  const val INVALID_CONFIGURATION = "InvalidConfiguration"
  const val COMMAND_CONFIGURATION = "CommandConfiguration"
  const val UNKNOWN_SOURCE_SET_NAME = "UnknownSourceSetName"
  const val CIRCULAR_DEPENDENCY = "CircularDependency"
}
