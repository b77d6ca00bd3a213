package org.melrator.core.dependencies.handler

import java.io.File
import org.melrator.core.dependencies.cache.LocalCache
import org.melrator.core.dependencies.model.MavenCoordinate

/**
 * Handler for pure Maven POM dependencies.
 * It returns an empty classpath.
 */
internal class PomArtifactHandler : ArtifactHandler {
    override fun getCompileClasspath(
        binaryFile: File,
        coordinate: MavenCoordinate,
        version: String,
        cache: LocalCache
    ): List<File> {
        // A POM-only artifact adds nothing to the classpath, so the binary file is ignored.
        return emptyList()
    }
}
