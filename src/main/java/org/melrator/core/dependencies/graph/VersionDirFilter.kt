/*
 * Accepts only directories that hold a POM named from the artifactId and the folder name, e.g.
 * artifactId lib, folder 1.0 needs lib-1.0.pom.
 */
package org.melrator.core.dependencies.graph

import java.io.File
import java.io.FileFilter
import org.melrator.core.dependencies.model.MavenCoordinate

internal class VersionDirFilter(private val coord: MavenCoordinate) : FileFilter {
    override fun accept(file: File): Boolean {
        return file.isDirectory && File(file, "${coord.artifactId}-${file.name}.pom").exists()
    }
}
