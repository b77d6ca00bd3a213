/*
 * Records one resolved dependency: coordinate, version, artifact type, repository, local
 * directory, class path files, POM, transitive coordinates and platform or constraint-only flags.
 */
package org.melrator.core.dependencies.model

import java.io.File

data class ResolvedLibrary(
    val coordinate: MavenCoordinate?,
    val version: String?,
    val type: ArtifactType,
    val repository: MavenRepository?,
    val localDirectory: File,
    val classPathEntries: List<File>,
    val pomFile: File?,
    val transitiveDependencies: List<MavenCoordinate> = emptyList(),
    val isPlatform: Boolean = false,
    val isConstraintOnly: Boolean = false,
)
