package com.android.tools.lightbuild.private_.api.impl.dsl

import com.android.tools.lightbuild.internal.api.dsl.RepositoryEntry

/**
 * Simple implementation of a list of repositories, just a list with a convenience method to create
 * this list from a list of strings.
 */
data class Repositories(override val entries: List<RepositoryEntry> = emptyList()) :
  com.android.tools.lightbuild.internal.api.dsl.Repositories,
  List<String> by entries.map({ it.url }) {
  // fromUrls wraps each URL in a RepositoryEntry, keeping order and duplicates; the delegated
  // List<String> view maps the entries back to those URLs.
  companion object {
    fun fromUrls(urls: List<String>): com.android.tools.lightbuild.internal.api.dsl.Repositories =
      Repositories(urls.map { RepositoryEntry(it) })
  }
}
