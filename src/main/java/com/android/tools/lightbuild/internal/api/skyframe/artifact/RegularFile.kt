package com.android.tools.lightbuild.internal.api.skyframe.artifact

/**
 * A marker interface representing a regular file in the file system.
 *
 * Regular files are standard file system entries that are not directories or symbolic links.
 */
interface RegularFile : FileSystemType
