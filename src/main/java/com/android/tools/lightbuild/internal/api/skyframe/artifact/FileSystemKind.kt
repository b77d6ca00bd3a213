/*
 * Closed set of kinds, each bound to its marker FileSystemType.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

sealed class FileSystemKind<T : FileSystemType> {
    data object REGULAR_FILE : FileSystemKind<RegularFile>()
    data object DIRECTORY : FileSystemKind<Directory>()
}
