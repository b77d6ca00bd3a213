/*
 * Models a Maven repository with its URL, optional group filters and credentials, and turns raw
 * repository strings or DSL entries into instances. Both parsers map the well-known names and URLs
 * to the shared Google and Maven Central instances, and send everything else through createRepo,
 * which turns bare paths into file: URIs. The init check runs on every construction, including
 * copy, so each path must end with an https: or file: URL. After parsing, containsGroup and
 * matchesArtifactUrl let callers pick the repository that serves a group or owns an artifact URL.
 */
package org.melrator.core.dependencies.model

import com.android.tools.lightbuild.internal.api.dsl.RepositoryCredentials
import com.android.tools.lightbuild.internal.api.dsl.RepositoryEntry
import java.io.File

data class MavenRepository(
    val name: String,
    val url: String,
    val isLocal: Boolean = url.startsWith("file:"),
    val includedGroups: List<String> = emptyList(),
    val includedGroupPrefixes: List<String> = emptyList(),
    val credentials: RepositoryCredentials? = null,
    val username: String? = null,
    val password: String? = null
) {
    companion object {
        val GOOGLE = MavenRepository("Google", "https://dl.google.com/dl/android/maven2/")
        /**
         * An override URL must also start with https: or file:, or the init check throws when the
         * companion is first used.
         */
        val MAVEN_CENTRAL = MavenRepository(
            "Maven Central",
            System.getenv("MAVEN_CENTRAL_URL_OVERRIDE") ?: "https://repo1.maven.org/maven2/"
        )

        val DEFAULT_REPOSITORIES = listOf(GOOGLE, MAVEN_CENTRAL)

        fun getDefaultRepositories(): List<MavenRepository> {
            // When set, this single repository replaces both defaults instead of being added to
            // them.
            val customUrl = System.getenv("LIGHTBUILD_REPO_URL")
            return if (customUrl != null) {
                listOf(MavenRepository("LumeRepo", customUrl))
            } else {
                DEFAULT_REPOSITORIES
            }
        }

        fun parseList(rawRepos: List<String>, projectDir: File? = null): List<MavenRepository> {
            return rawRepos.mapIndexed { index, repo ->
                val lower = repo.trim().lowercase().removeSuffix("()")
                when {
                    // Well-known names are accepted with or without a trailing "()"
                    lower == "mavencentral" || repo == "https://repo1.maven.org/maven2" -> MAVEN_CENTRAL
                    lower == "google" || repo == "https://maven.google.com" || repo == "https://dl.google.com/dl/android/maven2/" -> GOOGLE
                    else -> {
                        // The index is the list position, so the third unrecognised string becomes
                        // "repo2".
                        createRepo("repo$index", repo, projectDir)
                    }
                }
            }
        }

        fun parseEntries(entries: List<RepositoryEntry>, projectDir: File? = null): List<MavenRepository> {
            // local.properties is loaded once, before mapping, and only entries with credentials
            // read from it.
            val props = java.util.Properties()
            if (projectDir != null) {
                val localProps = File(projectDir, "local.properties")
                if (localProps.exists() && localProps.isFile) {
                    try {
                        java.io.FileInputStream(localProps).use { props.load(it) }
                    } catch (e: Exception) {
                        // An unreadable file leaves the properties empty
                    }
                }
            }

            return entries.mapIndexed { index, entry ->
                val repo = entry.url
                val lower = repo.trim().lowercase().removeSuffix("()")
                
                when {
                    // Entries with credentials never collapse to the shared constants, so their
                    // credentials stay on their own instance.
                    entry.credentials == null && (lower == "mavencentral" || repo == "https://repo1.maven.org/maven2") -> MAVEN_CENTRAL
                    entry.credentials == null && (lower == "google" || repo == "https://maven.google.com" || repo == "https://dl.google.com/dl/android/maven2/") -> GOOGLE
                    else -> {
                        var user: String? = null
                        var pass: String? = null
                        val repoName = entry.name ?: "repo$index"
                        
                        // Only the properties named by non-null usernameProperty or
                        // passwordProperty are looked up, and a missing one throws, naming the
                        // repository.
                        entry.credentials?.let { creds: RepositoryCredentials ->
                            creds.usernameProperty?.let {
                                user = props.getProperty(it)
                                if (user == null) {
                                    throw IllegalStateException("Repository '$repoName' credentials error: property '$it' not found in local.properties")
                                }
                            }
                            creds.passwordProperty?.let {
                                pass = props.getProperty(it)
                                if (pass == null) {
                                    throw IllegalStateException("Repository '$repoName' credentials error: property '$it' not found in local.properties")
                                }
                            }
                        }
                        
                        val baseRepo = createRepo(repoName, repo, projectDir)
                        baseRepo.copy(credentials = entry.credentials, username = user, password = pass)
                    }
                }
            }
        }

        private fun createRepo(name: String, urlString: String, projectDir: File?): MavenRepository {
            var finalUrl = urlString
            // A string that does not start with "http" or "file:" is treated as a path, for
            // example "libs/repo" under project /p becomes file:/p/libs/repo/ when it is a
            // directory.
            if (!finalUrl.startsWith("http") && !finalUrl.startsWith("file:")) {
                if (projectDir != null) {
                    val repoFile = File(projectDir, finalUrl)
                    finalUrl = repoFile.toURI().toString()
                    if (repoFile.isDirectory && !finalUrl.endsWith("/")) {
                        finalUrl += "/"
                    }
                } else {
                    // Without a project directory, the path resolves against the process working
                    // directory.
                    val repoFile = File(finalUrl)
                    finalUrl = repoFile.toURI().toString()
                    if (repoFile.isDirectory && !finalUrl.endsWith("/")) {
                        finalUrl += "/"
                    }
                }
            }
            return MavenRepository(name, finalUrl)
        }
    }

    init {
        require(url.startsWith("https:") || url.startsWith("file:")) {
            "Allowing communication over insecure protocols allows for a man-in-the-middle to impersonate the intended server, and gives an attacker the ability to serve malicious executable code onto the system. Please use HTTPS or a local file repository."
        }
    }

    fun containsGroup(groupId: String): Boolean {
        // With no filters, every group matches.
        if (includedGroups.isEmpty() && includedGroupPrefixes.isEmpty()) return true
        if (includedGroups.contains(groupId)) return true
        for (prefix in includedGroupPrefixes) {
            // The dot keeps prefix "com.example" from matching "com.examplefoo" while still
            // matching "com.example.lib".
            if (groupId == prefix || groupId.startsWith("$prefix.")) return true
        }
        return false
    }

    fun matchesArtifactUrl(artifactUrl: String): Boolean {
        val normalizedRepoUrl = if (url.endsWith("/")) url else "$url/"
        return artifactUrl.startsWith(normalizedRepoUrl)
    }
}
