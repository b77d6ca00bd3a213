/*
 * Holds a parsed Maven dependency id, where version defaults to empty and extension to jar;
 * getCoordinate builds a MavenCoordinate that leaves out the version.
 */
package org.melrator.core.dependencies.model

data class ParsedDependencyId(
    val group: String,
    val artifact: String,
    val version: String = "",
    val classifier: String? = null,
    val extension: String = "jar"
) {
    // Aliases for group and artifact
    val groupId: String get() = group
    val artifactId: String get() = artifact

    fun getCoordinate(): MavenCoordinate {
        return MavenCoordinate(group, artifact, classifier, extension)
    }
}
