/*
 * Collects a task's declared inputs: property values keyed by name, plus file and directory paths
 * in one shared list.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.TaskInputs

class DefaultTaskInputs : TaskInputs {
  val properties = mutableMapOf<String, Any?>()
  val files = mutableListOf<String>()

  override fun property(name: String, value: Any?) {
    // Setting the same name again replaces its earlier value.
    properties[name] = value
  }

  override fun file(path: String) {
    files.add(path)
  }

  override fun dir(path: String) {
    files.add(path)
  }
}
