/*
 * Models one module in a dependency graph as a mutable node. It holds the coordinate it was
 * created with, the versions and constraints collected for it, the resolution outcome, and flags
 * about its role. Child nodes in dependencies link nodes into the graph. Fields start empty or at
 * defaults and are filled in by callers; the secondary constructor seeds many of them at once.
 */
package org.melrator.core.dependencies.graph

import org.melrator.core.dependencies.metadata.GradleModuleMetadataParser
import org.melrator.core.dependencies.model.ArtifactType
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.model.VersionConstraint

/**
 * A node in the dependency graph.
 * Holds the requested versions, constraints, resolution result and capabilities of a module.
 */
class DependencyNode(val coordinate: MavenCoordinate) {
    /**
     * Starts equal to coordinate and is a separate var, so it can later point elsewhere while
     * coordinate stays fixed.
     */
    var resolvedCoordinate: MavenCoordinate = coordinate
    /**
     * A set, so the same version requested twice is stored once.
     */
    val requestedVersions: MutableSet<String> = mutableSetOf()
    val availableVersions: MutableSet<String> = mutableSetOf()
    val versionConstraints: MutableList<VersionConstraint> = mutableListOf()
    val dependencyConstraints: MutableList<VersionConstraint> = mutableListOf()
    val requestedCapabilities: MutableSet<GradleModuleMetadataParser.Capability> = mutableSetOf()
    /**
     * Stays null until a caller assigns a resolved version.
     */
    var resolvedVersion: String? = null
    /**
     * Derived from the extension: "pom" gives POM, and any other extension such as "jar" gives
     * JAR.
     */
    var type: ArtifactType = if (coordinate.extension == "pom") ArtifactType.POM else ArtifactType.JAR
    val dependencies: MutableList<DependencyNode> = mutableListOf()
    val exclusions: MutableSet<MavenCoordinate> = mutableSetOf()
    var repository: MavenRepository? = null
    var forceInclude: Boolean = false
    var isConstraintOnly: Boolean = false
    var isRedirection: Boolean = false
    var isPlatform: Boolean = false
    val capabilities: MutableList<GradleModuleMetadataParser.Capability> = mutableListOf()
    var requestedAttributes: Map<String, String> = emptyMap()
    var redirectionFrom: MavenCoordinate? = null

    /**
     * Delegates to the primary constructor first, so every field is initialized before the passed
     * collections are added into the node's own mutable ones.
     */
    constructor(
        coordinate: MavenCoordinate,
        requestedVersions: Set<String>,
        versionConstraints: List<VersionConstraint>,
        dependencyConstraints: List<VersionConstraint>,
        resolvedVersion: String? = null,
        type: ArtifactType = ArtifactType.JAR,
        dependencies: List<DependencyNode> = mutableListOf(),
        exclusions: Set<MavenCoordinate> = mutableSetOf(),
        repository: MavenRepository? = null,
        forceInclude: Boolean = false,
        isConstraintOnly: Boolean = false,
        isPlatform: Boolean = false
    ) : this(coordinate) {
        this.requestedVersions.addAll(requestedVersions)
        this.versionConstraints.addAll(versionConstraints)
        this.dependencyConstraints.addAll(dependencyConstraints)
        this.resolvedVersion = resolvedVersion
        // Overwrites the extension-derived type even with the default, so a "pom" coordinate built
        // here without a type argument ends up JAR.
        this.type = type
        this.dependencies.addAll(dependencies)
        this.exclusions.addAll(exclusions)
        this.repository = repository
        this.forceInclude = forceInclude
        this.isConstraintOnly = isConstraintOnly
        this.isPlatform = isPlatform
    }

    /**
     * Omits dependencies and other state, so printing a node never walks into its child nodes.
     */
    override fun toString(): String =
        "$coordinate (req: $requestedVersions) -> resolved: $resolvedVersion"
}
