package org.melrator.core.dependencies.handler

import java.io.File
import org.melrator.core.dependencies.cache.AarExtractor
import org.melrator.core.dependencies.cache.LocalCache
import org.melrator.core.dependencies.model.MavenCoordinate

/**
 * Handler for Android Archive (AAR) dependencies.
 * Resolves the compile JARs contained within the AAR.
 *
 * The AAR is extracted to the cache directory and the resulting compile JARs
 * are returned.
 */
internal class AarArtifactHandler : ArtifactHandler {
    /**
     * The extracted directory comes from the coordinate and version, so repeat calls for one
     * artifact reuse the same location.
     */
    override fun getCompileClasspath(
        binaryFile: File,
        coordinate: MavenCoordinate,
        version: String,
        cache: LocalCache
    ): List<File> {
        val extractedDir = cache.getExtractedAarDir(coordinate, version)

        // If binaryFile does not exist and we have no extracted cache,
        // return the expected classes.jar path directly
        if (!binaryFile.exists() && !extractedDir.exists()) {
            // Nothing can be extracted here, so the expected path is returned even though the file
            // is not there yet.
            return listOf(File(extractedDir, "classes.jar"))
        }

        return AarExtractor.extractCompileJars(binaryFile, extractedDir)
    }
}
