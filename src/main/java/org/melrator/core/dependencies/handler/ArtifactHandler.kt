package org.melrator.core.dependencies.handler

import java.io.File
import org.melrator.core.dependencies.cache.LocalCache
import org.melrator.core.dependencies.model.MavenCoordinate

/**
 * Handler interface for different artifact packaging formats (JAR, AAR, POM).
 * Responsible for resolving the exact files to be added to a classpath for compilation.
 */
internal interface ArtifactHandler {
    /**
     * Resolves the classpath entries needed for the given artifact to be used during compilation.
     *
     * @param binaryFile The downloaded binary file (JAR or AAR).
     * @param coordinate The Maven coordinate of the artifact.
     * @param version The Maven version of the artifact.
     * @param cache The local cache manager to resolve extraction directories.
     * @return A list of files to be added to the compiler's classpath.
     */
    fun getCompileClasspath(
        binaryFile: File,
        coordinate: MavenCoordinate,
        version: String,
        cache: LocalCache
    ): List<File>
}
