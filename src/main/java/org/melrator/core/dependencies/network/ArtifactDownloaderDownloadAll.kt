/*
 * Downloads one dependency node at its resolved version while holding a semaphore permit, so the
 * caller's permit count limits how many downloads run at once.
 */
package org.melrator.core.dependencies.network

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.graph.DependencyNode
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.ResolvedLibrary

private suspend fun downloadResolvedLibrary(
    semaphore: Semaphore,
    resolvedVersions: Map<MavenCoordinate, String>,
    node: DependencyNode,
    downloader: ArtifactDownloader,
    listener: ResolutionListener,
): ResolvedLibrary? =
    semaphore.withPermit {
        // Throws if the coordinate has no resolved version, and withPermit still releases the
        // permit.
        val ver = resolvedVersions[node.coordinate]!!
        downloader.downloadNode(node, ver, listener)
    }
