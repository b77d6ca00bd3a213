/*
 * Collects a task's declared output paths, files and directories alike, plus an optional caching
 * condition.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.TaskOutputs

class DefaultTaskOutputs : TaskOutputs {
  val files = mutableListOf<String>()
  var cacheCondition: (() -> Boolean)? = null

  override fun file(path: String) {
    files.add(path)
  }

  override fun dir(path: String) {
    files.add(path)
  }

  override fun cacheIf(condition: () -> Boolean) {
    // Each call replaces any earlier condition; null means none was set.
    cacheCondition = condition
  }
}
