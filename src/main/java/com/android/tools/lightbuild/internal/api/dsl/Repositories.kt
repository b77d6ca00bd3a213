/*
 * A list of URL strings, where entries wraps each one as a RepositoryEntry with no name or
 * credentials.
 */
package com.android.tools.lightbuild.internal.api.dsl

interface Repositories : List<String> {
    val entries: List<RepositoryEntry>
        get() = map { RepositoryEntry(url = it) }
}
