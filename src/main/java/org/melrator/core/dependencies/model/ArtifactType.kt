package org.melrator.core.dependencies.model

/**
 * Supported artifact types for dependencies.
 *
 * @property extension The file extension used in Maven repositories.
 */
enum class ArtifactType(val extension: String) {
    /** Standard Java Archive. */
    JAR("jar"),

    /** Android Archive. */
    AAR("aar"),

    /** Project Object Model descriptor. */
    POM("pom");

    /**
     * Lookup is exact and case-sensitive, so "AAR" or "Pom" fall through to JAR, as do any
     * extensions not listed here.
     */
    public companion object {
        /**
         * Resolves an [ArtifactType] from a file extension string.
         *
         * @param extension The file extension (e.g., "jar", "aar").
         * @return The corresponding [ArtifactType], or [JAR] for unknown extensions.
         */
        fun fromExtension(extension: String): ArtifactType =
            when (extension) {
                "aar" -> AAR
                "pom" -> POM
                else -> JAR
            }
    }
}
