package org.melrator.core.dependencies.model

/**
 * Represents a structural Maven coordinate without versioning context.
 */
data class MavenCoordinate(
    val groupId: String,
    val artifactId: String,
    val classifier: String? = null,
    val extension: String = "jar",
) {
    /**
     * Every part is checked at construction because the parts later become path segments. A blank
     * groupId or artifactId passes, since only separators and ".." are rejected.
     */
    init {
        validatePathPart(groupId, "groupId")
        validatePathPart(artifactId, "artifactId")
        classifier?.let { validatePathPart(it, "classifier") }
        validatePathPart(extension, "extension")
    }

    /**
     * Identifier for identity comparison.
     * Format: group:artifact[:version[:classifier]] or group:artifact[::classifier] if no version.
     * Returns null if invalid coordinate structure is detected.
     */
    fun toIdentityIdentifier(version: String? = null): String? {
        // A ':' or '@' inside a part would make the identifier ambiguous, so null is returned
        // instead of a string that cannot be split back correctly.
        if (hasIllegalCharacters(groupId, artifactId, classifier)) return null

        return buildString {
            append(groupId).append(':').append(artifactId)
            if (version != null) {
                append(':').append(version)
                if (classifier != null) {
                    append(':').append(classifier)
                }
            } else if (classifier != null) {
                // Disambiguate missing version using the :: convention
                append("::").append(classifier)
            }
        }
    }

    /**
     * Returns a deterministic internal identifier for this coordinate.
     * Includes all coordinate attributes to ensure local uniqueness and accurate formatting.
     * Returns null if invalid coordinate structure is detected.
     */
    fun toIdentifier(): String? {
        // Unlike the identity form, the extension is checked here because it is written after '@'.
        if (hasIllegalCharacters(groupId, artifactId, classifier, extension)) return null

        return buildString {
            append(groupId).append(':').append(artifactId)
            if (classifier != null) append("::").append(classifier)
            if (extension != "jar") append('@').append(extension)
        }
    }

    /**
     * Returns a human-friendly string representation of the coordinate.
     *
     * Examples:
     * - Group/Artifact: org.melrator:core
     * - With classifier: org.melrator:core::linuxx64
     * - Full: org.melrator:core::sources@aar (extension present only if not "jar")
     */
    fun toFriendlyString(): String =
        buildString {
            // Same layout as toIdentifier but with no character check, so it always returns a
            // string even when a part holds ':' or '@'.
            append(groupId).append(':').append(artifactId)
            if (classifier != null) append("::").append(classifier)
            if (extension != "jar") append('@').append(extension)
        }

    /**
     * Null parts count as legal, so an absent classifier never makes a coordinate invalid.
     */
    private fun hasIllegalCharacters(vararg parts: String?): Boolean =
        parts.any { it?.contains(':') == true || it?.contains('@') == true }

    override fun toString(): String = toFriendlyString()

    public companion object {
        fun validatePathPart(
            value: String,
            name: String,
            context: String? = null,
        ) {
            // Any "..", even inside a name like "a..b", is rejected, not only a full ".." segment.
            if (value.contains('/') || value.contains('\\') || value.contains("..")) {
                throw IllegalArgumentException(
                    buildString {
                        append("Invalid $name: '$value'. Path traversal characters (/, \\, ..) are not allowed.")
                        if (context != null) append(" Found in: $context")
                    },
                )
            }
        }

        /**
         * Parses a Maven GAV (Group:Artifact:Version:Classifier@Extension) or short-form coordinate string into a [MavenCoordinate].
         * Supports "GAV::CLASSIFIER" double-colon syntax, the "g:a@p" convention for files with non-standard extensions,
         * short-form GA for BOMs, and tolerates trailing colons. If versions are provided, they are dropped.
         *
         * Supported formats:
         * - "g:a" (e.g., "org.sonatype.oss:oss-parent")
         * - "g:a:v" (e.g., "com.google.guava:guava:31.1-jre")
         * - "g:a::c" (e.g., "org.melrator:core::linuxx64")
         * - "g:a@e" (e.g., "org.lumeframework:core@pom")
         * - "g:a:" (treated as "g:a")
         *
         * @param coordinate The Maven coordinate string to parse.
         * @return The parsed [MavenCoordinate].
         * @throws IllegalArgumentException If the format is invalid.
         */
        fun parse(coordinate: String): MavenCoordinate {
            // The first '@' splits off the extension, so "g:a@x@y" gives the extension "x@y",
            // which the init check accepts.
            val atIndex = coordinate.indexOf('@')
            val extension = if (atIndex != -1) coordinate.substring(atIndex + 1) else "jar"
            val gav = if (atIndex != -1) coordinate.substring(0, atIndex) else coordinate

            // The version in parts[2] is read nowhere here. Parts beyond index 3 are ignored, and
            // an empty classifier slot from "g:a:v:" becomes null. For example, "g:a::c" splits
            // into [g, a, "", c] and gives classifier c.
            val parts = gav.split(":")
            // A string with no ':' at all, such as "guava", is rejected. Empty group or artifact
            // parts, as in ":a", still get through.
            if (parts.size < 2) {
                throw IllegalArgumentException("Invalid layout for Maven coordinate: $coordinate")
            }

            val groupId = parts[0]
            val artifactId = parts[1]

            val classifier =
                if (parts.size >= 4 && parts[3].isNotEmpty()) {
                    parts[3]
                } else {
                    null
                }

            return MavenCoordinate(groupId, artifactId, classifier, extension)
        }

        /**
         * Parses a Maven coordinate string or short-form GA/GAV into a [ParsedDependencyId] context.
         *
         * @param coordinate The string to parse (e.g. "g:a:v::c@p" or "g:a").
         * @param defaultVersion Optional fallback version if none is present in the string.
         * @return The parsed [ParsedDependencyId].
         * @throws IllegalArgumentException If format is invalid or invalid characters are present.
         */
        fun parseId(
            coordinate: String,
            defaultVersion: String? = null,
        ): ParsedDependencyId {
            val atIndex = coordinate.indexOf('@')
            val extension = if (atIndex != -1) coordinate.substring(atIndex + 1) else "jar"
            val gav = if (atIndex != -1) coordinate.substring(0, atIndex) else coordinate

            val parts = gav.split(":")
            if (parts.size < 2) {
                throw IllegalArgumentException("Invalid layout for Maven coordinate: $coordinate")
            }

            val groupId = parts[0]
            val artifactId = parts[1]

            // An empty version slot, as in "g:a::c", is treated as absent, so defaultVersion
            // applies.
            val parsedVersion = parts.getOrNull(2)?.takeIf { it.isNotEmpty() }
            // When there is no parsed or default version, "" means unversioned, and validation is
            // skipped for it.
            val version = parsedVersion ?: defaultVersion ?: ""

            val classifier =
                if (parts.size >= 4 && parts[3].isNotEmpty()) {
                    parts[3]
                } else {
                    null
                }

            // The coordinate is built only for its init checks, so bad parts throw before the
            // version is checked.
            val coord = MavenCoordinate(groupId, artifactId, classifier, extension)
            if (version.isNotEmpty()) {
                // Passing the whole input as context makes the error message show the original
                // coordinate string.
                validatePathPart(version, "version", coordinate)
            }

            return ParsedDependencyId(
                group = coord.groupId,
                artifact = coord.artifactId,
                version = version,
                classifier = coord.classifier,
                extension = coord.extension,
            )
        }
    }
}
