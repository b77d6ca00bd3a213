package org.melrator.core.dependencies.graph

import org.melrator.core.dependencies.MavenVersion
import org.melrator.core.dependencies.metadata.GradleModuleMetadataParser.Variant

/**
 * Gradle-style variant selection: a variant is compatible when each requested attribute it
 * carries is compatible with the request (an attribute the variant lacks is compatible), and the
 * closest compatible variant wins.
 */
internal object AttributeMatcher {
    private const val CATEGORY = "org.gradle.category"
    private const val USAGE = "org.gradle.usage"
    private const val JVM_VERSION = "org.gradle.jvm.version"
    private const val JVM_ENVIRONMENT = "org.gradle.jvm.environment"
    private const val PLUGIN_API_VERSION = "org.gradle.plugin.api-version"
    private const val BUILD_TYPE = "com.android.build.api.attributes.BuildTypeAttr"
    private const val PLATFORM_TYPE = "org.jetbrains.kotlin.platform.type"

    /**
     * Returns the best compatible variant, or null when none is compatible. Without a requested
     * category a library is asked for, as a Gradle consumer does, so documentation and platform
     * variants are not picked for a plain dependency. Among compatible variants the one with the
     * most exactly matching attributes wins, then the earliest build type fallback, then the
     * highest JVM version, then the one with the fewest attributes not asked for; ties keep the
     * published order.
     */
    fun match(requested: Map<String, String>, candidates: List<Variant>, buildTypeFallbacks: List<String>): Variant? {
        // Only a missing category is filled in; an explicit one, even "platform", is kept as
        // asked.
        val request = if (CATEGORY in requested) requested else requested + (CATEGORY to "library")
        val compatible = candidates.filter { variant ->
            request.all { (key, value) ->
                val provided = variant.attributes[key]
                provided == null || isCompatible(key, value, provided, buildTypeFallbacks)
            }
        }
        // Smaller sorts first. A missing or unlisted build type scores -1 on the second key, ahead
        // of any fallback. JVM version is negated so the highest wins; missing or non-numeric
        // counts as 0. minWithOrNull keeps the first of equal variants.
        return compatible.minWithOrNull(
            compareBy<Variant>(
                { v -> request.count { (key, value) -> v.attributes[key] != value } },
                { v -> v.attributes[BUILD_TYPE]?.let { buildTypeFallbacks.indexOf(it) } ?: -1 },
                { v -> -(v.attributes[JVM_VERSION]?.toIntOrNull() ?: 0) },
                { v -> v.attributes.keys.count { it !in request } }
            )
        )
    }

    /** Kotlin platform types a consumer of [platformType] accepts: Android also takes plain JVM. */
    fun getAllowedPlatforms(platformType: String): Collection<String> =
        if (platformType == "androidJvm") listOf("androidJvm", "jvm") else listOf(platformType)

    /**
     * Example: a java-api request accepts java-api, java-runtime and their -jars forms; a
     * java-runtime request rejects java-api. A non-numeric requested JVM version accepts any.
     */
    private fun isCompatible(key: String, requested: String, provided: String, buildTypeFallbacks: List<String>): Boolean =
        when (key) {
            // An API consumer also accepts runtime variants; "-jars" usages are the older names.
            USAGE -> provided.removeSuffix("-jars").let { it == requested || (requested.endsWith("-api") && it == requested.removeSuffix("-api") + "-runtime") }
            // Bytecode for an older JVM runs on a newer one.
            JVM_VERSION -> (provided.toIntOrNull() ?: 0) <= (requested.toIntOrNull() ?: Int.MAX_VALUE)
            // An Android consumer also takes standard-JVM variants, in line with
            // getAllowedPlatforms.
            JVM_ENVIRONMENT -> provided == requested || (requested == "android" && provided == "standard-jvm")
            // A plugin built for the requested API version or an earlier one is accepted.
            PLUGIN_API_VERSION -> MavenVersion(provided) <= MavenVersion(requested)
            // Any listed fallback passes here; the ranking then prefers the earliest one.
            BUILD_TYPE -> provided == requested || provided in buildTypeFallbacks
            PLATFORM_TYPE -> provided in getAllowedPlatforms(requested)
            else -> provided == requested
        }
}
