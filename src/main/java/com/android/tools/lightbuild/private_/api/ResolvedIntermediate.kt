package com.android.tools.lightbuild.private_.api

import java.nio.file.Path

/**
 * A named list of resolved paths.
 */
data class ResolvedIntermediate(
    val name: String,
    val paths: List<Path>,
)
