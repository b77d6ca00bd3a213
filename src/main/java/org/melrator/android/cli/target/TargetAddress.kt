/*
 * Models the forms a build target address can take and renders each as a path string.
 * getNormalizedPath gives the address's own path, while getCanonicalTarget gives the target it
 * builds, so a source file maps to its module or test sub-target. An empty module path stands for
 * the root, giving a leading colon or the "..." wildcard.
 */
package org.melrator.android.cli.target

sealed interface TargetAddress {
  data class Module(override val modulePath: String) : TargetAddress {
    override fun getNormalizedPath(): String = modulePath
  }
  data class SubTarget(override val modulePath: String, val targetName: String) : TargetAddress {
    /**
     * A root sub-target keeps its colon: empty module with target "lint" gives ":lint", while
     * ":app" gives ":app:lint".
     */
    override fun getNormalizedPath(): String = if (modulePath.isEmpty()) ":$targetName" else "$modulePath:$targetName"
  }
  data class ExplicitArtifact(override val modulePath: String, val fileName: String, val kind: ArtifactKind) : TargetAddress {
    override fun getNormalizedPath(): String = if (modulePath.isEmpty()) ":$fileName" else "$modulePath:$fileName"
  }
  data class SourceFile(
    override val modulePath: String,
    val sourceRelativePath: String,
    val isTestFile: Boolean
  ) : TargetAddress {
    /**
     * Source files join with a slash, not a colon, so ":app" and "src/Main.kt" give
     * ":app/src/Main.kt".
     */
    override fun getNormalizedPath(): String =
      if (modulePath.isEmpty()) sourceRelativePath else "$modulePath/$sourceRelativePath"

    // Test source sets resolve to the module's matching test sub-target.
    val associatedTarget: String
      get() = when {
        sourceRelativePath.startsWith("src/androidTest/") -> if (modulePath.isEmpty()) ":deviceTest" else "$modulePath:deviceTest"
        sourceRelativePath.startsWith("src/test/") -> if (modulePath.isEmpty()) ":hostTest" else "$modulePath:hostTest"
        sourceRelativePath.startsWith("src/testFixtures/") -> if (modulePath.isEmpty()) ":testFixtures" else "$modulePath:testFixtures"
        else -> modulePath
      }
  }
  data class Wildcard(val directoryPath: String) : TargetAddress {
    /**
     * A wildcard spans a directory rather than one module, so its module path is always null.
     */
    override val modulePath: String?
      get() = null

    override fun getNormalizedPath(): String = if (directoryPath.isEmpty()) "..." else "$directoryPath/..."
  }
  fun getNormalizedPath(): String
  val modulePath: String?

  fun getCanonicalTarget(): String {
    // SourceFile and Module fall back to "..." when their target is empty, whereas
    // getNormalizedPath returns the empty string for them.
    return when (this) {
      is Wildcard -> if (directoryPath.isEmpty()) "..." else "$directoryPath/..."
      is SubTarget -> if (modulePath.isEmpty()) ":$targetName" else "$modulePath:$targetName"
      is SourceFile -> associatedTarget.ifEmpty { "..." }
      is ExplicitArtifact -> if (modulePath.isEmpty()) ":$fileName" else "$modulePath:$fileName"
      is Module -> modulePath.ifEmpty { "..." }
    }
  }
}
