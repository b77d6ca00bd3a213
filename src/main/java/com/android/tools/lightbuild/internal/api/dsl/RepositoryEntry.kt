/*
 * A repository URL with an optional name and credentials, both null by default.
 */
package com.android.tools.lightbuild.internal.api.dsl

data class RepositoryEntry(
    val url: String,
    val name: String? = null,
    val credentials: RepositoryCredentials? = null
)
