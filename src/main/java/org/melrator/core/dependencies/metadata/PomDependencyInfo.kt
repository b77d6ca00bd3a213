package org.melrator.core.dependencies.metadata

import org.melrator.core.dependencies.model.MavenCoordinate

/**
 * The parts of a POM the resolver uses. [properties] are the substituted properties the POM saw,
 * including `project.groupId`, `project.artifactId` and `project.version`, so a child POM can
 * inherit them.
 */
data class PomDependencyInfo(
    val packaging: String = "jar",
    val parentCoordinate: MavenCoordinate?,
    val parentVersion: String?,
    val properties: Map<String, String>,
    val dependencies: List<PomDependencyEntry>,
    val dependencyManagement: List<PomDependencyEntry>
)
