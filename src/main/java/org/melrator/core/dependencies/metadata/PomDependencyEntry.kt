package org.melrator.core.dependencies.metadata

import org.melrator.core.dependencies.model.MavenCoordinate

/**
 * Represents a single `<dependency>` block from a parsed POM file.
 */
data class PomDependencyEntry(
    val groupId: String,
    val artifactId: String,
    val version: String,
    val scope: String,
    val type: String,
    val classifier: String? = null,
    val optional: Boolean,
    val exclusions: List<MavenCoordinate>
)
