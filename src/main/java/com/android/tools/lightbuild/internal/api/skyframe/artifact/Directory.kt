/*
 * Marker type for artifacts that are directories, not regular files.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

interface Directory : FileSystemType
