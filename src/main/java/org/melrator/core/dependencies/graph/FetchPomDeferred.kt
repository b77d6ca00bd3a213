/*
 * Resolves one module version's POM for deferred resolution and returns it with the repository it
 * came from. A hit in metadataCache.pomCache is returned at once. Otherwise the POM bytes are read
 * from the local artifact cache, or downloaded from the candidate repositories and stored before
 * use. The bytes are parsed once to find a parent, whose flattened info comes from
 * fetchPomRecursive. They are then re-parsed with the parent's properties and merged with the
 * parent's management and dependencies, and the result is cached under pairKey.
 */
package org.melrator.core.dependencies.graph

import java.io.ByteArrayInputStream
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.reportFetchError
import org.melrator.core.dependencies.reportStoreError
import org.melrator.core.dependencies.metadata.PomDependencyEntry
import org.melrator.core.dependencies.metadata.PomDependencyInfo
import org.melrator.core.dependencies.metadata.PomParser
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.network.ProgressTrackingInputStream
import org.melrator.core.dependencies.network.RepositoryClient
import org.melrator.core.dependencies.network.SnapshotResolver

/**
 * POM fetch used for deferred resolution; the parent chain is fetched through [fetchPomRecursive]
 * and merged into the result.
 * Returns the [PomDependencyInfo] and the [MavenRepository] it was fetched from.
 */
suspend fun DependencyGraphBuilder.fetchPomDeferred(
    pairKey: Pair<MavenCoordinate, String>,
    coord: MavenCoordinate,
    version: String,
    repoToTry: MavenRepository?,
    listener: ResolutionListener?,
    visited: MutableSet<MavenCoordinate>
): Pair<PomDependencyInfo?, MavenRepository?> {
    // 1. Check cache
    metadataCache.pomCache[pairKey]?.let { return it }

    // The returned suffix names the POM file, while version still names the directory in
    // modulePath, so for a snapshot the two can differ.
    val (snapshotSuffix, secondarySnapshotRepo) = SnapshotResolver.resolveSnapshotSuffix(
        client, coord, version, repositories, repoToTry, listener
    )

    // A repository resolved for the snapshot is the only one searched; otherwise the preferred one goes first
    val reposToTry = if (secondarySnapshotRepo != null) {
        listOf(secondarySnapshotRepo)
    } else if (repoToTry != null) {
        // With repositories [A, B, C] and repoToTry B this gives [B, A, C]; the subtraction keeps
        // B from being tried twice.
        listOf(repoToTry) + (repositories - repoToTry)
    } else {
        repositories
    }
    // Repositories that reject the group are dropped even when preferred; if none remain, no
    // cached copy is accepted, nothing is downloaded, and the result is a pair of nulls.
    val reposToSearch = reposToTry.filter { it.containsGroup(coord.groupId) }

    val groupPath = coord.groupId.replace('.', '/')
    // For org.example:lib at 1.0 this is org/example/lib/1.0, and a suffix of 1.0 gives
    // lib-1.0.pom.
    val modulePath = "$groupPath/${coord.artifactId}/$version"
    val pomFileName = "${coord.artifactId}-$snapshotSuffix.pom"

    var rawBytes: ByteArray? = null
    var repoThatProvidedPom: MavenRepository? = null

    // 2. Check Local Cache
    if (cache.isCached(coord, version, "pom")) {
        val cachedRepoUrl = cache.getCachedRepo(coord, version)
        // Cached bytes are used only when their recorded repository is still in reposToSearch. The
        // second lookup tolerates a trailing slash on either URL.
        repoThatProvidedPom = reposToSearch.find { it.url == cachedRepoUrl }
            ?: reposToSearch.find { it.url.removeSuffix("/") == cachedRepoUrl?.removeSuffix("/") }
        if (repoThatProvidedPom != null) {
            // If this read yields null, the download loop below runs as though nothing were
            // cached.
            rawBytes = cache.safeReadBytes(coord, version, "pom")
        }
    }

    if (rawBytes == null) {
        for (repo in reposToSearch) {
            // Each started download is matched by onDownloadCompleted in the finally block,
            // including on the error, exception and break paths.
            listener?.onDownloadStarted(coord, version, pomFileName, repo)
            try {
                val result = client.fetchFile(repo, "$modulePath/$pomFileName")
                if (result is RepositoryClient.FetchResult.Success) {
                    // Wrap the stream with progress tracking
                    val stream =
                        ProgressTrackingInputStream(
                            result.stream,
                            result.contentLength,
                            listener,
                            coord,
                            version,
                            pomFileName
                        )

                    val cached =
                        try {
                            // The stream is consumed by the store, and the bytes are read back
                            // from the cache below rather than kept from the stream.
                            cache.store(coord, version, "pom", stream, repo.url)
                        } catch (e: Exception) {
                            listener?.reportStoreError(
                                coord,
                                version,
                                repo,
                                "$modulePath/$pomFileName",
                                cache.getCachedPath(coord, version, "pom"),
                                e.message ?: "",
                                e
                            )
                            null
                        }
                    // A failed store leaves rawBytes null, and the later repositories are tried.
                    if (cached != null) {
                        rawBytes = cache.safeReadBytes(coord, version, "pom")
                        repoThatProvidedPom = repo
                        break
                    }
                } else if (result is RepositoryClient.FetchResult.Error) {
                    // After a fetch error is reported, the loop moves on to the next repository.
                    listener?.reportFetchError(
                        coord,
                        version,
                        "$modulePath/$pomFileName",
                        repo,
                        result.message,
                        result.cause
                    )
                }
            } finally {
                listener?.onDownloadCompleted(coord, version, pomFileName)
            }
        }
    }

    // This failure is not written to pomCache, so a later call tries the lookup again.
    if (rawBytes == null) return Pair(null, null)

    // ===== POM FLATTENING AND DEEP MERGE =====

    // 1. Initial parse to get parent info
    val initialPom = PomParser.parse(ByteArrayInputStream(rawBytes))

    val accumulatedProps = mutableMapOf<String, String>()
    val accumulatedManagement = mutableListOf<PomDependencyEntry>()
    val accumulatedParentDeps = mutableListOf<PomDependencyEntry>()

    // Recurse to get parent and merge parent's properties + management + dependencies
    if (initialPom.parentCoordinate != null && initialPom.parentVersion != null) {
        // The repository that supplied the child is passed as the parent's preferred source. The
        // shared visited set goes down the chain with it.
        val parentPair =
            fetchPomRecursive(
                initialPom.parentCoordinate,
                initialPom.parentVersion,
                listener,
                repoThatProvidedPom,
                visited
            )
        // If the parent cannot be resolved, the child is parsed with only the three project
        // properties below.
        parentPair.first?.let { parentInfo ->
            accumulatedProps.putAll(parentInfo.properties)
            accumulatedManagement.addAll(parentInfo.dependencyManagement)
            accumulatedParentDeps.addAll(parentInfo.dependencies)
        }
    }

    // Inject synthetic project properties BEFORE interpolation
    accumulatedProps["project.version"] = version
    // These keys are written after the parent's properties, so the child's own coordinates
    // override any same-named values inherited from the parent.
    accumulatedProps["project.groupId"] = coord.groupId
    accumulatedProps["project.artifactId"] = coord.artifactId

    // Re-parse child POM with parent's properties
    val childPom = PomParser.parse(
        inputStream = ByteArrayInputStream(rawBytes),
        inheritedProperties = accumulatedProps
    )

    // Deep Merge management (child wins)
    val effectiveManagement = childPom.dependencyManagement.toMutableList()
    // The key joins group, artifact, type and classifier, so the same artifact with a different
    // classifier counts as a separate entry.
    val childKeys = childPom.dependencyManagement.map { "${it.groupId}:${it.artifactId}:${it.type}:${it.classifier}" }.toSet()
    for (parentEntry in accumulatedManagement) {
        val pKey = "${parentEntry.groupId}:${parentEntry.artifactId}:${parentEntry.type}:${parentEntry.classifier}"
        // Parent entries are appended after the child's own entries. Parent entries whose keys
        // match each other are all kept.
        if (pKey !in childKeys) effectiveManagement.add(parentEntry)
    }

    // Parent dependencies come first, then the child's; entries are concatenated without removing
    // duplicates.
    val result = Pair(
        childPom.copy(
            dependencies = accumulatedParentDeps + childPom.dependencies,
            dependencyManagement = effectiveManagement
        ),
        repoThatProvidedPom
    )

    // Only successful results are cached, so the early return at the top covers repeat requests
    // for the same pairKey.
    metadataCache.pomCache[pairKey] = result
    return result
}
