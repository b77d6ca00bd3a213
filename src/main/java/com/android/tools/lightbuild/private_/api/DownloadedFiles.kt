/*
 * Downloads the lockfile artifacts of each requested dependency in parallel and pairs each lock
 * entry with its downloaded files. Refs with no id, or whose id has no entry in the lock, are
 * dropped from the result.
 */
package com.android.tools.lightbuild.private_.api

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.melrator.core.dependencies.network.RepositoryClient

internal suspend inline fun CoroutineScope.downloadedFiles(
  refs: List<DependencyRef>,
  lock: ModuleLock,
  cacheDir: File,
  client: RepositoryClient,
  resolver: LumeDependencyResolver,
): List<Pair<DependencyDef, Map<LockArtifact, File>>> {
  return refs
    .filter { it.id != null }
    .mapNotNull { ref ->
      val depLock = lock.dependencies.find { it.id == ref.id }
      // Each matched ref starts its own async download. awaitAll keeps the input order and throws
      // if any download fails.
      if (depLock != null) {
        async {
          val files =
            LumeDependencyResolver.downloadLockfileDependencies(
              depLock = depLock,
              cacheDir = cacheDir,
              client = client,
              repositories = resolver.coreResolver.repositories,
              reporter = resolver.reporter,
              listener = null,
            )
          Pair(depLock, files)
        }
      } else null
    }
    .awaitAll()
}
