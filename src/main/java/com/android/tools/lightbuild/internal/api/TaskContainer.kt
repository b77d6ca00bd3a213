package com.android.tools.lightbuild.internal.api

/** The tasks of a project, by name. */
interface TaskContainer {
  /** Registers a task of [type] under [name] and applies [configuration] to it. */
  fun <T : Task> register(name: String, type: Class<T>, configuration: T.() -> Unit = {}): Task

  /** The task named [name]; throws when there is none. */
  fun getByName(name: String): Task

  /** The task named [name], or null. */
  fun findByName(name: String): Task?
}
