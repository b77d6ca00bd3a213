/*
 * Pairs a list of files with a list of unresolved strings, which is empty by default.
 */
package com.android.tools.lightbuild.internal.api.artifacts

import java.io.File

data class DependencyResolutionResult(
    val files: List<File>,
    val unresolved: List<String> = emptyList()
)
