/*
 * Hydrates each distinct locked dependency in its own coroutine, between listener start and
 * completion callbacks that both pass the deduplicated count. One AtomicInteger and the full
 * deduplicated list are handed to every task. The completion callback runs only if awaitAll
 * returns, so a failed hydration skips it.
 */
package com.android.tools.lightbuild.private_.api

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.network.RepositoryClient

internal suspend inline fun CoroutineScope.hydrate(
  lock: ModuleLock,
  listener: ResolutionListener?,
  cacheDir: File,
  client: RepositoryClient,
  repositories: List<MavenRepository>,
  resolver: LumeDependencyResolver,
) {
  // distinctBy keeps the first entry for each id, so a repeated id is hydrated and counted once.
  val allDeps = lock.dependencies.distinctBy { it.id }

  listener?.onResolutionStarted(allDeps.size)
  val completedCount = AtomicInteger()

  // Hydrate every locked dependency concurrently and wait for all of them.
  allDeps.map { depLock ->
    async {
      resolver.hydrateDependency(
        depLock = depLock,
        cacheDir = cacheDir,
        client = client,
        repos = repositories,
        listener = listener,
        allDependencies = allDeps,
        completedCount = completedCount,
      )
    }
  }.awaitAll()

  listener?.onResolutionCompleted(allDeps.size)
}
