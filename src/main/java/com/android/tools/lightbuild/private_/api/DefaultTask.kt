package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.Task
import com.android.tools.lightbuild.internal.api.TaskExecutionContext

/**
 * Base class that concrete task types can subclass.
 * Provides default implementations for the properties and methods required by [Task].
 */
open class DefaultTask : Task {
  private lateinit var _name: String
  override val name: String
    get() = _name

  /** Internal method of initializing [name]. */
  fun initName(name: String) {
    // Set at most once; a second call fails with IllegalStateException, and reading name before
    // the first call throws UninitializedPropertyAccessException.
    check(!::_name.isInitialized) { "Name already set" }
    _name = name
  }

  override val inputs = DefaultTaskInputs()
  override val outputs = DefaultTaskOutputs()
  /**
   * Mutable here so task configuration can add to it; [Task] exposes it as a read-only Set.
   */
  override val dependsOn: MutableSet<String> = mutableSetOf()

  /** Internal execution context, for runtime interaction. Not part of the public API. */
  @property:Deprecated("Internal use only", level = DeprecationLevel.WARNING)
  var executionContext: TaskExecutionContext? = null

  // --- Output logging ---

  protected fun println(message: Any?) {
    // Without a context, output goes to the process's standard output instead.
    executionContext?.println(message) ?: kotlin.io.println(message)
  }

  protected fun println() {
    executionContext?.println("") ?: kotlin.io.println()
  }

  protected fun printerrln(message: Any?) {
    // Converted here so a null message prints as the text "null" on either path.
    val text = message?.toString() ?: "null"
    executionContext?.printerrln(text) ?: System.err.println(text)
  }

  protected fun printerrln() {
    executionContext?.printerrln("") ?: System.err.println()
  }

  // --- Progress reporting ---

  /**
   * Reports progress as an optional [percentage] with an optional human-readable [status].
   */
  protected fun onProgress(percentage: Int?, status: String? = null) {
    // Dropped silently when no execution context is attached.
    executionContext?.onProgress(percentage, status)
  }
}
