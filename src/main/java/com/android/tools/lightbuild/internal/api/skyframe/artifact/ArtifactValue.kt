/*
 * Wraps a file as a Skyframe value, with an optional SHA-256 digest.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

import java.io.File

data class ArtifactValue<T : FileSystemType>(
    override val file: File,
    val sha256Digest: String? = null
) : FileBackedValue {
    val path: String get() = file.path
}
