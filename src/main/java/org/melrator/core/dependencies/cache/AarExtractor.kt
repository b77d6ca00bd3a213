package org.melrator.core.dependencies.cache

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

/**
 * Utility to extract AAR (Android Archive) files and locate JAR libraries required for compilation.
 */
object AarExtractor {

    /**
     * One lock object per absolute output path, so concurrent calls for the same directory run one
     * at a time while different directories proceed in parallel. Entries are never removed.
     */
    private val extractionLocks = ConcurrentHashMap<String, Any>()

    /**
     * Extracts the specified [aarFile] into the [outputDir] and returns a list of JAR files
     * required for compilation (e.g., `classes.jar` and any files in `libs/` directory).
     *
     * To prevent Zip Slip vulnerabilities, this method validates all target paths
     * to ensure they do not escape the extraction directory. If the directory already exists
     * and holds the `.extracted` marker, the previous extraction is reused; otherwise it is
     * wiped and extracted again.
     */
    fun extractCompileJars(aarFile: File, outputDir: File): List<File> {
        // Two File objects naming the same directory by different relative paths still map to the
        // same lock, because the key is the absolute path.
        val lock = extractionLocks.computeIfAbsent(outputDir.absolutePath) { Any() }
        synchronized(lock) {
            val markerFile = File(outputDir, ".extracted")
            if (outputDir.exists()) {
                if (markerFile.exists()) {
                    // Extraction already completed successfully
                    return collectJars(outputDir)
                } else {
                    // No marker: a previous extraction was left incomplete.
                    // Wipe it entirely and restart.
                    outputDir.deleteRecursively()
                }
            }

            // Extract to a temporary folder first so the output directory only appears once complete
            val tempDir = File(outputDir.parentFile, "${outputDir.name}.tmp-${UUID.randomUUID()}")
            // The random suffix keeps two extractors in different processes from writing into the
            // same temp folder.
            tempDir.mkdirs()
            try {
                ZipFile(aarFile).use { zip ->
                    for (entry in zip.entries()) {
                        if (!entry.isDirectory) {
                            val targetPath = tempDir.toPath().resolve(entry.name).normalize()
                            // Both sides are normalized so an entry like "../x.jar" resolves
                            // outside tempDir and is rejected before any byte is written.
                            if (!targetPath.startsWith(tempDir.toPath().normalize())) {
                                throw SecurityException("Zip Slip vulnerability detected: ${entry.name}")
                            }
                            val targetFile = targetPath.toFile()
                            // Zip entries may appear without their parent directory entries, so
                            // parents are created per file.
                            targetFile.parentFile.mkdirs()
                            zip.getInputStream(entry).use { input: InputStream ->
                                targetFile.outputStream().use { output: OutputStream ->
                                    input.copyTo(output)
                                }
                            }
                        }
                    }
                }
                // The marker is written last, so its presence in outputDir means every entry was
                // fully copied.
                File(tempDir, ".extracted").writeText(System.currentTimeMillis().toString())

                // Try moving the completed temp dir to the final destination, retrying with increasing delay
                var moved = false
                var lastError: Exception? = null
                // Delays grow 50 ms per attempt, up to about 10.5 s in total across 20 tries.
                for (retry in 1..20) {
                    try {
                        try {
                            Files.move(
                                tempDir.toPath(),
                                outputDir.toPath(),
                                StandardCopyOption.ATOMIC_MOVE
                            )
                        } catch (e: Exception) {
                            // Fall back to a non-atomic move
                            Files.move(tempDir.toPath(), outputDir.toPath())
                        }
                        moved = true
                        break
                    } catch (e: Exception) {
                        lastError = e
                        Thread.sleep(50L * retry)
                    }
                }
                // A failed move is tolerated when another process already produced a complete
                // outputDir with its marker.
                if (!moved && (!outputDir.exists() || !markerFile.exists())) {
                    throw lastError ?: IOException("Failed to move $tempDir to $outputDir after 20 retries")
                }
            } finally {
                // Always clean up the temp directory if it still exists
                tempDir.deleteRecursively()
            }
            return collectJars(outputDir)
        }
    }

    private fun collectJars(dir: File): List<File> {
        val jarFiles = mutableListOf<File>()

        val classesJar = File(dir, "classes.jar")
        if (classesJar.exists()) {
            jarFiles.add(classesJar)
        }

        val libsDir = File(dir, "libs")
        if (libsDir.exists()) {
            // listFiles returns null on an I/O error, and that case adds nothing.
            libsDir.listFiles { _, name -> name.endsWith(".jar") }?.let {
                jarFiles.addAll(it)
            }
        }

        return jarFiles
    }
}
