/*
 * Fetches metadata for every request concurrently, with at most as many fetches in flight as the
 * builder's semaphore permits. Each result is returned paired with the parent node that asked for
 * it.
 */
package org.melrator.core.dependencies.graph

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.withPermit
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate

internal suspend fun CoroutineScope.fetchResults(
    fetchRequests: List<Triple<DependencyNode, String, MavenCoordinate>>,
    builder: DependencyGraphBuilder,
    listener: ResolutionListener
): List<Pair<DependencyNode, DependencyMetadataCache.MetadataResult>> {
    // awaitAll keeps request order and throws if any fetch fails.
    return fetchRequests.map { (parentNode, versionToFetch, coord) ->
        async {
            builder.fetchSemaphore.withPermit {
                parentNode to builder.fetchMetadata(coord, versionToFetch, listener)
            }
        }
    }.awaitAll()
}
