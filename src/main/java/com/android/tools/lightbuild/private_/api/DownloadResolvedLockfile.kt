/*
 * Downloads all lockfile artifacts of one dependency with a cache directory and client supplied by
 * the caller, and passes null as the listener.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.ProblemReporter
import java.io.File
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.network.RepositoryClient

/**
 * The cache directory is used as given, not resolved through LumeCache, and the caller owns the
 * client.
 */
internal suspend fun downloadResolvedLockfile(
    depLock: DependencyDef,
    cacheDir: File,
    client: RepositoryClient, repos: List<MavenRepository>, reporter: ProblemReporter,
): Map<LockArtifact, File> =
    LumeDependencyResolver.downloadLockfileDependencies(
        depLock,
        cacheDir,
        client,
        repos,
        reporter,
        null,
    )
