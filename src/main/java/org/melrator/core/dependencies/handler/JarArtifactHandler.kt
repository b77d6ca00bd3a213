package org.melrator.core.dependencies.handler

import java.io.File
import org.melrator.core.dependencies.cache.LocalCache
import org.melrator.core.dependencies.model.MavenCoordinate

/**
 * Handler for standard JAR dependencies.
 * Directly uses the downloaded binary JAR file.
 */
internal class JarArtifactHandler : ArtifactHandler {
    override fun getCompileClasspath(
        binaryFile: File,
        coordinate: MavenCoordinate,
        version: String,
        cache: LocalCache
    ): List<File> {
        // The binary is used as-is, with no extraction, and the coordinate, version and cache go
        // unused.
        return listOf(binaryFile)
    }
}
