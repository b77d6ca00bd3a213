package org.melrator.core.dependencies.network

import java.util.concurrent.ConcurrentHashMap
import kotlin.io.use
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.metadata.MavenMetadataParser
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository

/**
 * Resolves snapshot version timestamps.
 *
 * When a dependency uses `-SNAPSHOT` version, this resolver fetches the
 * `maven-metadata.xml` from the repository and resolves it to the actual
 * snapshot version (`<base>-<timestamp>-<buildNumber>`).
 *
 * Results are cached per (coordinate, version) pair so resolution only
 * happens once per snapshot version until the cache is cleared.
 */
internal object SnapshotResolver {
    private val snapshotCache = ConcurrentHashMap<Pair<MavenCoordinate, String>, Pair<String, MavenRepository?>>()

    /**
     * Resolves a snapshot version to its actual version string and the repository where it was found.
     */
    suspend fun resolveSnapshotSuffix(
        client: RepositoryClient,
        coord: MavenCoordinate,
        version: String,
        repos: List<MavenRepository>,
        repoToTry: MavenRepository? = null,
        listener: ResolutionListener? = null,
    ): Pair<String, MavenRepository?> {
        // Release versions skip the lookup and come back with a null repository.
        if (!version.endsWith("-SNAPSHOT")) return version to null // Not a snapshot

        val cacheKey = coord to version
        // Failed lookups are cached as well (version, null), so a snapshot that could not be
        // resolved is never retried until clearCache runs.
        snapshotCache[cacheKey]?.let { return it }

        // Try repoToTry first, then the remaining repositories.
        val reposToSearch = if (repoToTry != null) {
            // Removes repoToTry from the rest of the list so it is queried only once.
            listOf(repoToTry) + (repos - repoToTry)
        } else {
            repos
        }

        // For example group a.b, artifact c, version 1.0-SNAPSHOT gives
        // a/b/c/1.0-SNAPSHOT/maven-metadata.xml.
        val metadataPath = "${coord.groupId.replace('.', '/')}/${coord.artifactId}/$version/maven-metadata.xml"
        for (repo in reposToSearch) {
            listener?.onDownloadStarted(coord, version, "maven-metadata.xml", repo)
            try {
                val result = client.fetchFile(repo, metadataPath)
                // A non-success fetch, or metadata without both a timestamp and a build number,
                // moves on to the next repository. An exception from the fetch stops the whole
                // search.
                if (result is RepositoryClient.FetchResult.Success) {
                    result.stream.use { stream ->
                        val meta = MavenMetadataParser.parse(stream)
                        val timestamp = meta.snapshotTimestamp
                        val buildNumber = meta.snapshotBuildNumber
                        if (timestamp != null && buildNumber != null) {
                            val baseVersion = version.removeSuffix("-SNAPSHOT")
                            // For example 1.0-SNAPSHOT with timestamp 20240101.120000 and build 3
                            // becomes 1.0-20240101.120000-3.
                            val resolved = "$baseVersion-$timestamp-$buildNumber"
                            val pair = resolved to repo
                            snapshotCache[cacheKey] = pair
                            return pair
                        }
                    }
                }
            } finally {
                // Runs for every repository attempted, including the early return, so each started
                // event gets a matching completed event.
                listener?.onDownloadCompleted(coord, version, "maven-metadata.xml")
            }
        }

        // Could not resolve - return original version
        val pair = version to null
        snapshotCache[cacheKey] = pair
        return pair
    }

    /** Clears the snapshot cache. */
    fun clearCache() {
        snapshotCache.clear()
    }
}
