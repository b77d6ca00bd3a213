/*
 * Appends Gradle plugin and extension text for a project to a StringBuilder the caller supplies.
 */
package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.Project

interface FeaturePluginGradleExporter {
  fun maybeAddGradlePlugins(
    project: Project,
    sb: StringBuilder,
  )

  /**
   * Appends nothing unless overridden.
   */
  fun maybeAddGradlePluginsRootProject(
    project: Project,
    allProjects: Set<Project>,
    sb: StringBuilder,
  ) {}

  fun maybeAddGradleExtension(
    project: Project,
    sb: StringBuilder,
  )
}
