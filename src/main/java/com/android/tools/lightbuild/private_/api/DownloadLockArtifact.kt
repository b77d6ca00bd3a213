/*
 * Downloads one artifact of a locked dependency through LumeDependencyResolver and records the
 * file in a concurrent map shared by the caller, so parallel calls each write only their own key.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.ProblemReporter
import java.io.File
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.network.RepositoryClient

internal suspend fun downloadLockArtifact(
    depLock: DependencyDef,
    artifact: LockArtifact,
    cacheDir: File,
    client: RepositoryClient, repos: List<MavenRepository>, reporter: ProblemReporter,
    listener: ResolutionListener?, result: java.util.concurrent.ConcurrentHashMap<LockArtifact, File>,
) {
    val file = LumeDependencyResolver.resolveAndDownloadArtifact(depLock.id, artifact, cacheDir, client, repos, reporter, listener)
    // A null file adds no entry, so callers must treat an absent key as an artifact that was not
    // obtained.
    if (file != null)
        result[artifact] = file
}
