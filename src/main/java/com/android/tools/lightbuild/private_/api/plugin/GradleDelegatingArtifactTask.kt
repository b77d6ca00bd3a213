package com.android.tools.lightbuild.private_.api.plugin

import java.io.File

/**
 * A Gradle task that invokes a Gradle task and copies the resulting artifact to a specific location.
 */
open class GradleDelegatingArtifactTask : GradleDelegatingTask() {
  /**
   * The desired location of the output artifact.
   */
  var targetOutputFile: File? = null

  /**
   * The root directory searched for the most recently modified artifact.
   */
  var fallbackSourceDir: File? = null

  /**
   * Copies only after a zero exit code, and only when both a target and an existing fallback
   * directory are set; otherwise the method returns silently.
   */
  override fun onComplete(exitCode: Int) {
    if (exitCode != 0) return
    val target = targetOutputFile ?: return

    val fallbackDir = fallbackSourceDir ?: return
    if (!fallbackDir.exists()) {
      return
    }

    val extension = target.extension
    val sourceArtifact = fallbackDir.walkTopDown()
      .filter {
        // Only files with the target's extension qualify; any file does if the target has none
        it.isFile && (extension.isEmpty() || it.extension.equals(extension, ignoreCase = true))
      }
      .maxByOrNull { it.lastModified() }

    // Skipping when both paths resolve to the same file avoids copying an artifact onto itself.
    if (sourceArtifact != null && sourceArtifact.exists() && sourceArtifact.canonicalPath != target.canonicalPath) {
      // The target's parent directory may not exist yet, so it is created before the copy.
      target.parentFile?.mkdirs()
      sourceArtifact.copyTo(target, overwrite = true)
    }
  }
}
