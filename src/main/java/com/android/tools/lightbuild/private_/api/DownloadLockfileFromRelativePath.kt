/*
 * Resolves the cache directory from an override, builds a new RepositoryClient, and downloads all
 * lockfile artifacts of one dependency with no progress listener.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.ProblemReporter
import java.io.File
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.network.RepositoryClient

internal suspend fun downloadLockfileFromRelativePath(
    depLock: DependencyDef,
    cacheDirOverride: File,
    repos: List<MavenRepository>,
    reporter: ProblemReporter,
): Map<LockArtifact, File> {
    // LumeCache.getCacheDir picks the actual directory; the override is passed to it as is.
    val cacheDir = LumeCache.getCacheDir(cacheDirOverride)
    // Each call creates its own client, so nothing is shared with other downloads.
    val client = RepositoryClient()
    return LumeDependencyResolver.downloadLockfileDependencies(
        depLock,
        cacheDir,
        client,
        repos,
        reporter,
        null,
    )
}
