package com.android.tools.lightbuild.internal.api.skyframe.artifact

/**
 * Abstract base implementation for single artifacts.
 *
 * Provides common functionality for equality, hashing, and string representation based on the
 * artifact name.
 *
 * @param T The file system type of the artifact.
 * @property kind The logical type of this artifact.
 */
abstract class SingleArtifact<T : FileSystemType>(override val kind: FileSystemKind<T>) :
    Artifact<T> {
  /**
   * Equality uses the concrete class plus name only, so two instances of the same subclass with
   * one name are equal whatever their kind.
   */
  override fun equals(other: Any?): Boolean =
      this === other ||
          (other != null && javaClass == other.javaClass && name == (other as Artifact<*>).name)

  /**
   * Mixes the class into the hash to stay consistent with equals, which also compares classes.
   */
  override fun hashCode(): Int = 31 * javaClass.hashCode() + name.hashCode()

  override fun toString(): String = name
}
