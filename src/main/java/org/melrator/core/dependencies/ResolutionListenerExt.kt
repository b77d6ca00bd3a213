/*
 * Turns a failed artifact download or a failed cache write into an ERROR problem sent through the
 * listener's report. Each function builds the full artifact URL from the repository URL and a
 * relative path. The JvmName annotation gives Java callers the class name ResolutionListenerKt.
 */
@file:JvmName("ResolutionListenerKt")

package org.melrator.core.dependencies

import com.android.tools.lightbuild.internal.api.Severity
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import java.io.File

// --- Extension functions for listener ---

fun ResolutionListener.reportFetchError(
    coordinate: MavenCoordinate,
    version: String,
    path: String,
    repo: MavenRepository,
    error: String,
    cause: Throwable? = null
) {
    // Adds a slash only when the repository URL lacks one, so base "repo" or "repo/" with path
    // "a/b.jar" both give "repo/a/b.jar".
    val url = "${repo.url}${if (repo.url.endsWith("/")) "" else "/"}$path"
    this.report(
        "FetchError",
        Severity.ERROR,
        "Failed to download $coordinate:$version from ${repo.url}.\n" +
                "  URL: $url\n" +
                "  Error: $error",
        cause
    )
}

/**
 * Takes repo before path, the reverse of reportFetchError, so positional callers must keep this
 * order.
 */
fun ResolutionListener.reportStoreError(
    coordinate: MavenCoordinate,
    version: String,
    repo: MavenRepository,
    path: String,
    targetFile: File,
    error: String,
    cause: Throwable? = null
) {
    val url = "${repo.url}${if (repo.url.endsWith("/")) "" else "/"}$path"
    this.report(
        "DependencyCacheError",
        Severity.ERROR,
        "Failed to save $coordinate:$version to cache.\n" +
                "  URL: $url\n" +
                "  Target File: ${targetFile.absolutePath}\n" +
                "  Error: $error",
        cause
    )
}
