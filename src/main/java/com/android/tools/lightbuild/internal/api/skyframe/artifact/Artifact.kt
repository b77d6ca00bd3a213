package com.android.tools.lightbuild.internal.api.skyframe.artifact

/** An artifact a module produces, of file system kind [kind]. */
interface Artifact<T : FileSystemType> {
  /**
   * The type parameter ties them: an Artifact<T> always reports a FileSystemKind<T>.
   */
  val kind: FileSystemKind<T>

  /** The artifact's name; by default the simple name of its class. */
  val name: String
    get() = javaClass.simpleName
}
