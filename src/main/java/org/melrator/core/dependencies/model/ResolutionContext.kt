/*
 * Holds the settings that dependency resolution works under: the target platform, the usage, the
 * build type and its fallbacks, the JVM target, and the tool versions.
 */
package org.melrator.core.dependencies.model

data class ResolutionContext(
    val platform: TargetPlatform,
    val usage: String = "java-runtime",
    val buildType: String? = null,
    val targetJvmVersion: Int = 8,
    val targetJvmEnvironment: String = if (platform == TargetPlatform.ANDROID) "android" else "standard-jvm",
    val gradleApiVersion: String? = null,
    val kotlinVersion: String? = null,
    val buildTypeFallbacks: List<String> = emptyList()
) {
    companion object {
        /**
         * DEFAULT targets JVM, so it gets usage "java-runtime", JVM version 8 and the environment
         * "standard-jvm".
         */
        val DEFAULT = ResolutionContext(platform = TargetPlatform.JVM)
    }
}
