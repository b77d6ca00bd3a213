/*
 * Records an artifact's URL, SHA-256 value and cache path; `extracted` defaults to null.
 */
package com.android.tools.lightbuild.private_.api

data class LockArtifact(
    val url: String,
    val sha256: String,
    val cachePath: String,
    val extracted: String? = null
)
