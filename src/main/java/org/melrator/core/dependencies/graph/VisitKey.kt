package org.melrator.core.dependencies.graph

import org.melrator.core.dependencies.model.MavenCoordinate

/**
 * Key used to track visited nodes during graph traversal.
 * Includes exclusions to ensure we don't skip a node when the same version is encountered
 * with different exclusion sets.
 */
data class VisitKey(
    val coordinate: MavenCoordinate,
    val version: String,
    val exclusions: Set<MavenCoordinate>,
    val requestedAttributes: Map<String, String>
)
