package com.android.tools.lightbuild.internal.api

import com.android.tools.lightbuild.internal.api.plugin.Target

/**
 * A target registered for a project, together with its task name and outputs.
 */
data class RegisteredTarget(
  val project: Project,
  val target: Target,
  val taskName: String,
  val outputLocations: List<String> = emptyList(),
  val description: String = "",
)
