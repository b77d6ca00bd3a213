package org.melrator.core.dependencies

import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository

/**
 * Interface for listening to dependency resolution events.
 */
interface ResolutionListener : ProblemReporter {
    /**
     * Called when dependency resolution starts.
     * Does nothing by default.
     */
    fun onResolutionStarted(totalDependencies: Int) {}

    /**
     * Called to report the overall progress of the resolution process.
     */
    fun onResolutionProgress(resolvedCount: Int, totalCount: Int) {}

    /**
     * Called when a dependency (including transitive ones) has been successfully resolved to a specific version.
     */
    fun onDependencyResolved(coordinate: MavenCoordinate, version: String) {}

    /**
     * Called when a download for a specific artifact is about to start.
     */
    fun onDownloadStarted(coordinate: MavenCoordinate, version: String, fileName: String, repository: MavenRepository) {}

    /**
     * Called during the download to report progress.
     */
    fun onDownloadProgress(
        coordinate: MavenCoordinate,
        version: String,
        fileName: String,
        bytesDownloaded: Long,
        totalBytes: Long
    ) {
    }

    /**
     * Called when a download has been successfully completed.
     */
    fun onDownloadCompleted(coordinate: MavenCoordinate, version: String, fileName: String) {}

    /**
     * Called when a download for an artifact fails.
     */
    fun onDownloadFailed(coordinate: MavenCoordinate, version: String, fileName: String, error: Exception) {}

    /**
     * Called when the entire dependency resolution process is complete.
     */
    fun onResolutionCompleted(resolvedCount: Int) {}

    /**
     * Called when an error occurs during resolution.
     * This is a convenience method that reports it as an error problem.
     */
    fun onError(message: String, error: Exception?) {
        // Every error goes through the inherited ProblemReporter under one fixed id, so
        // implementers only need report to see these errors.
        report(
            "DependencyResolutionError",
            Severity.ERROR,
            message,
            error
        )
    }
}
