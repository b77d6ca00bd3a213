/*
 * Maps Maven coordinates to files in an on-disk cache laid out as group path, artifact id and
 * version, and reads, writes and expires those files. Writes go to a uniquely named temp file that
 * is then moved over the target, so a reader never sees a partial file. Coroutine mutexes, one per
 * artifact directory and shared by every instance, serialize stores, reads and negative-cache
 * markers within that directory. Positive entries for snapshots and maven-metadata expire after a
 * day, and "not found" markers after an hour.
 */
package org.melrator.core.dependencies.cache

import com.android.tools.lightbuild.internal.api.util.LumeFileUtils
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.melrator.core.dependencies.MavenVersion
import org.melrator.core.dependencies.model.MavenCoordinate
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Creates the cache root eagerly, so later paths can assume it exists. Artifact directories are
 * still created on demand.
 */
class LocalCache(val cacheDir: File) {
    init {
        if (!cacheDir.exists()) cacheDir.mkdirs()
    }

    fun getArtifactDir(coordinate: MavenCoordinate, version: String): File {
        // Validating the version keeps it from producing an unexpected path segment before it is
        // joined into the directory.
        MavenCoordinate.validatePathPart(version, "version", coordinate.toString())
        val groupPath = coordinate.groupId.replace('.', '/')
        return File(cacheDir, "$groupPath/${coordinate.artifactId}/$version")
    }

    fun getCachedPath(coordinate: MavenCoordinate, version: String, extension: String): File {
        MavenCoordinate.validatePathPart(extension, "extension", coordinate.toString())
        val dir = getArtifactDir(coordinate, version)
        // Stripping the marker suffix lets a negative marker for a POM or module follow the same
        // classifier rule as the real file.
        val baseExtension = if (extension.endsWith(".notfound")) {
            extension.substringBeforeLast(".notfound")
        } else {
            extension
        }
        
        // POM and module files, including derived names such as pom.sha1, are named without the
        // classifier. Only other extensions, such as jar, carry it.
        val isPomOrModule = baseExtension == "pom" || baseExtension == "module" || baseExtension.startsWith("pom.") || baseExtension.startsWith("module.")
        val classifierSuffix = if (coordinate.classifier != null && !isPomOrModule) 
            "-${coordinate.classifier}" else ""
        
        // With artifactId lib, version 1.0 and classifier sources, "jar" gives
        // lib-1.0-sources.jar, and "pom.notfound" gives lib-1.0.pom.notfound.
        return File(dir, "${coordinate.artifactId}-$version$classifierSuffix.$extension")
    }

    fun isCached(coordinate: MavenCoordinate, version: String, extension: String): Boolean {
        val f = getCachedPath(coordinate, version, extension)
        // An empty file counts as not cached, so an interrupted or blank download is fetched
        // again.
        if (!f.exists() || !f.isFile || f.length() == 0L) return false
        
        // TTL for SNAPSHOTs or maven-metadata (1 day)
        if (MavenVersion(version).isSnapshot || version == "maven-metadata") {
            val maxAgeMs = 24 * 60 * 60 * 1000L
            // The age check is inclusive: a file exactly one day old is still fresh.
            return (System.currentTimeMillis() - f.lastModified()) <= maxAgeMs
        }
        return true
    }

    suspend fun markNotFound(coordinate: MavenCoordinate, version: String, extension: String) {
        val dir = getArtifactDir(coordinate, version)
        val f = getCachedPath(coordinate, version, "$extension.notfound")
        getArtifactMutex(dir).withLock {
            dir.mkdirs()
            // The random UUID keeps concurrent writers from sharing a temp file. The marker's
            // modification time drives the expiry in isNotFound.
            val tempFile = File(dir, "${f.name}.tmp-${java.util.UUID.randomUUID()}")
            try {
                tempFile.writeText("not found")
                LumeFileUtils.safeMove(tempFile, f)
            } finally {
                // Removes the temp file if the write or the move fails.
                tempFile.delete()
            }
        }
    }

    fun isNotFound(coordinate: MavenCoordinate, version: String, extension: String): Boolean {
        val f = getCachedPath(coordinate, version, "$extension.notfound")
        // Runs without the directory mutex. An expired marker is deleted here, so the next lookup
        // will try the download again.
        if (!f.exists()) return false
        
        // Negative cache TTL: 1 hour
        val maxAgeMs = 60 * 60 * 1000L
        if (System.currentTimeMillis() - f.lastModified() > maxAgeMs) {
            f.delete()
            return false
        }
        return true
    }
    fun delete(coordinate: MavenCoordinate, version: String, extension: String) {
        val f = getCachedPath(coordinate, version, extension)
        if (f.exists()) f.delete()
    }

    suspend fun getCachedRepo(coordinate: MavenCoordinate, version: String): String? {
        val dir = getArtifactDir(coordinate, version)
        // The .repo file written by store records which repository served this version. It is
        // named without classifier or extension.
        val f = File(dir, "${coordinate.artifactId}-$version.repo")
        return getArtifactMutex(dir).withLock { if (f.exists() && f.isFile) f.readText() else null }
    }

    suspend fun safeReadBytes(coordinate: MavenCoordinate, version: String, extension: String): ByteArray? {
        val dir = getArtifactDir(coordinate, version)
        val file = getCachedPath(coordinate, version, extension)
        return getArtifactMutex(dir).withLock {
            if (file.exists() && file.isFile) {
                file.readBytes()
            } else {
                null
            }
        }
    }

    /**
     * Runs the block on the cached file while holding the directory mutex, so it cannot interleave
     * with store or markNotFound for the same artifact.
     */
    suspend fun <T> withFileLock(coordinate: MavenCoordinate, version: String, extension: String, block: (File) -> T): T {
        val dir = getArtifactDir(coordinate, version)
        val file = getCachedPath(coordinate, version, extension)
        return getArtifactMutex(dir).withLock {
            block(file)
        }
    }

    suspend fun store(coordinate: MavenCoordinate, version: String, extension: String, inputStream: InputStream, repository: String? = null): File {
        val dir = getArtifactDir(coordinate, version)
        val targetFile = getCachedPath(coordinate, version, extension)
        
        return getArtifactMutex(dir).withLock {
            if (!dir.exists()) dir.mkdirs()
            // The repository record is written before the artifact itself, using the same
            // temp-then-move pattern.
            if (repository != null) {
                val repoFile = File(dir, "${coordinate.artifactId}-$version.repo")
                val tempRepoFile = File(dir, "${repoFile.name}.tmp-${java.util.UUID.randomUUID()}")
                try {
                    tempRepoFile.writeText(repository)
                    LumeFileUtils.safeMove(tempRepoFile, repoFile)
                } finally {
                    tempRepoFile.delete()
                }
            }
            val tempFile = File(dir, "${targetFile.name}.tmp-${java.util.UUID.randomUUID()}")
            try {
                // use closes the caller's input stream even if the copy fails.
                inputStream.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output)
                    }
                }
                LumeFileUtils.safeMove(tempFile, targetFile)
            } finally {
                tempFile.delete()
            }
            targetFile
        }
    }

    companion object {
        /**
         * The map is keyed by absolute path and is static, so two caches over the same directory
         * share one lock. Entries are never removed.
         */
        private val dirMutexes = java.util.concurrent.ConcurrentHashMap<String, Mutex>()

        fun getArtifactMutex(artifactDir: File): Mutex {
            val key = artifactDir.absolutePath
            return dirMutexes.computeIfAbsent(key) {
                Mutex()
            }
        }
    }

    /**
     * Directory holding the unpacked contents of the AAR, placed next to the
     * archive in the artifact directory.
     */
    fun getExtractedAarDir(coordinate: MavenCoordinate, version: String): File {
        val dir = getArtifactDir(coordinate, version)
        // Unlike POM files, the exploded directory always includes the classifier, so each
        // classified AAR unpacks separately.
        val suffix = if (coordinate.classifier != null) "-${coordinate.classifier}" else ""
        return File(dir, "${coordinate.artifactId}-$version$suffix-exploded")
    }
}
