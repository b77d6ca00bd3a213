package org.melrator.core.model

import com.android.tools.lightbuild.internal.api.artifacts.RepositoryHandler

/**
 * Concrete implementation of [RepositoryHandler].
 *
 * Stores configured repositories in an ordered list, in declared order.
 *
 * For credentialed repositories only the names of the properties holding
 * the credentials are stored.
 */
class DefaultRepositoryHandler : RepositoryHandler {

    // Ordered list of repository URLs
    val repositories: MutableList<String> = mutableListOf()

    // Keep richer descriptions for diagnostics / dependency graph reports
    data class RepoEntry(
        val url: String,
        val name: String? = null,
        val usernameProperty: String? = null,
        val passwordProperty: String? = null
    )

    /**
     * Every add method appends to both lists, so index i names the same repository in each.
     * Duplicates are never removed, and order follows the calls.
     */
    val repoEntries: MutableList<RepoEntry> = mutableListOf()

    /**
     * Register Maven Central.
     * URL: https://repo1.maven.org/maven2
     */
    override fun mavenCentral() {
        // Calling this twice adds the URL twice. Nothing checks for an existing entry.
        repositories.add("https://repo1.maven.org/maven2")
        repoEntries.add(RepoEntry(url = "https://repo1.maven.org/maven2", name = "Maven Central"))
    }

    /**
     * Register Google Maven Repository.
     * URL: https://maven.google.com
     */
    override fun google() {
        repositories.add("https://maven.google.com")
        repoEntries.add(RepoEntry(url = "https://maven.google.com", name = "Google"))
    }

    /**
     * Register a custom Maven repository by URL.
     *
     * @param url Repository base URL
     */
    override fun maven(url: String) {
        // The URL is stored as given, without validation or normalisation. The entry has no name.
        repositories.add(url)
        repoEntries.add(RepoEntry(url = url))
    }

    /**
     * Register a custom Maven repository with credentials.
     *
     * Only the property keys are stored, not the credential values.
     *
     * @param url              Repository base URL
     * @param name             Human-readable repository name
     * @param usernameProperty Property key holding the repo username
     * @param passwordProperty Property key holding the repo password/token
     */
    override fun maven(
        url: String,
        name: String?,
        usernameProperty: String?,
        passwordProperty: String?
    ) {
        // Null name or property keys are kept as null. Only the key names are stored here, never
        // their values.
        repositories.add(url)
        repoEntries.add(
            RepoEntry(
                url = url,
                name = name,
                usernameProperty = usernameProperty,
                passwordProperty = passwordProperty
            )
        )
    }
}
