package org.melrator.core.dependencies.model

import java.io.File

/**
 * Represents a resolvable dependency for a Lume build.
 */
sealed class Dependency {

    /**
     * A standard Maven dependency.
     *
     * @property coordinate The Maven coordinate (group:artifact:classifier).
     * @property version The specific version to resolve.
     * @property type The kind of artifact.
     * @property isConstraintOnly Whether this is a version constraint only.
     * @property isPlatform Whether this is a BOM/Platform dependency.
     * @property exclusions List of coordinates to exclude from transitive resolution.
     * @property strictlyVersion Optional version for strict version enforcement.
     */
    public data class Maven(
        public val coordinate: MavenCoordinate,
        public val version: String,
        public val type: ArtifactType = ArtifactType.JAR,
        public val isConstraintOnly: Boolean = false,
        public val isPlatform: Boolean = false,
        public val exclusions: List<MavenCoordinate> = emptyList(),
        public val strictlyVersion: String? = null,
    ) : Dependency()

    /**
     * A local JAR file dependency.
     *
     * @property file The local file reference.
     */
    public data class LocalJar(public val file: File) : Dependency()

    /**
     * A local Android AAR file dependency.
     *
     * @property file The local file reference.
     */
    public data class LocalAar(public val file: File) : Dependency()
}
