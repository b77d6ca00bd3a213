/*
 * Skyframe result for a dependency's artifact file: whether it exists, plus an optional SHA-256
 * digest.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

import java.io.File

data class DependencyArtifactValue<T : FileSystemType>(
    val dependencyId: String,
    val artifact: Artifact<T>,
    override val file: File,
    val exists: Boolean,
    val sha256Digest: String? = null
) : FileBackedValue
