package com.android.tools.lightbuild.private_.api

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.network.RepositoryClient

suspend fun LumeDependencyResolver.hydrateDependency(
        depLock: DependencyDef,
        cacheDir: File,
        client: RepositoryClient,
        repos: List<MavenRepository>,
        listener: ResolutionListener?,
        allDependencies: List<DependencyDef>,
        completedCount: AtomicInteger
    ) {
        // The returned map is discarded; this call only fills the cache.
        LumeDependencyResolver.downloadLockfileDependencies(
            depLock,
            cacheDir,
            client,
            repos,
            reporter,
            listener
        )

        // Increment and read happen as one atomic step so each concurrent call reports a distinct
        // count, e.g. 3 of 10, never a repeated value.
        val done = completedCount.incrementAndGet()
        listener?.onResolutionProgress(done, allDependencies.size)
    }
