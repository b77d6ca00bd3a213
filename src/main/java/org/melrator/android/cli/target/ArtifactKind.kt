/*
 * Artifact kinds, looked up by extension ignoring case; an unknown extension gives null.
 */
package org.melrator.android.cli.target

enum class ArtifactKind { APK, AAB, AAR, JAR;

  companion object {
    fun fromExtension(ext: String): ArtifactKind? =
      entries.find { it.name.equals(ext, ignoreCase = true) }
  }
}
