/*
 * Downloads every artifact of one locked dependency at once, with one async coroutine per
 * artifact. All of them write into a single ConcurrentHashMap. coroutineScope returns only after
 * every child finishes.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.ProblemReporter
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.network.RepositoryClient

internal suspend fun downloadLockArtifacts(
    depLock: DependencyDef,
    cacheDir: File,
    client: RepositoryClient, repos: List<MavenRepository>, reporter: ProblemReporter,
    listener: ResolutionListener?,
): java.util.concurrent.ConcurrentHashMap<LockArtifact, File> = coroutineScope {
    // The map must be concurrent because the async children write to it at the same time.
    val result = java.util.concurrent.ConcurrentHashMap<LockArtifact, File>()
    // awaitAll makes sure the map is complete before it is returned; an empty artifact map yields
    // an empty result.
    depLock.artifacts.values.map { artifact ->
        async { downloadLockArtifact(depLock, artifact, cacheDir, client, repos, reporter, listener, result) }
    }.awaitAll()
    result
}
