/*
 * Finds a project directory by walking up from a start directory to the first one that holds the
 * project file as a regular file.
 */
package org.melrator.android.cli.utils

import java.io.File
import java.nio.file.Files
import org.melrator.android.cli.config.LumePaths

fun File.isLightbuildProjectDirectory(): Boolean {
    // The filesystem root has no parent, so it is never treated as a project.
    if (this.absoluteFile.parentFile == null) return false

    return this.toPath()
        .resolve(LumePaths.PROJECT_FILE_NAME)
        .let { path ->
            Files.isRegularFile(path)
        }
}

fun File.findLightbuildProjectDirectory(): File? {
    // Resolves symlinks first; if canonicalization throws, it falls back to the absolute
    // normalized path.
    val startDirectory = runCatching { canonicalFile }.getOrElse { absoluteFile.normalize() }

    // Walk up the parent chain, stopping before the filesystem root
    return generateSequence(startDirectory) { current -> current.parentFile }
        .takeWhile { current -> current.parentFile != null }
        .firstOrNull { current -> current.isLightbuildProjectDirectory() }
}
