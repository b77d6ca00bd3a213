package com.android.tools.lightbuild.private_.api

/**
 * Resolved output artifact.
 *
 * Each output has a name, a description, an extension name, an optional packaging profile
 * and an output location.
 */
data class ResolvedOutput(
  val name: String,
  val description: String,
  val extensionName: String,
  val packagingProfile: ResolvedPackagingProfile?,
  /**
   * Output location for build artifacts.
   */
  val outputLocation: String,
)
