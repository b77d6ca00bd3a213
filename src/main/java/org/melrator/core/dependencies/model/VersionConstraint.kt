package org.melrator.core.dependencies.model

import org.melrator.core.dependencies.MavenVersion

data class VersionConstraint(
    val requires: String? = null,
    val strictly: String? = null,
    val prefer: String? = null,
    val reject: List<String> = emptyList(),
) {
    /**
     * Checks run in order: any reject match fails first, then strictly, then requires.
     */
    fun accepts(version: MavenVersion): Boolean {
        if (reject.any { MavenVersion(it).rejects(version) }) return false
        if (strictly != null && !MavenVersion(strictly).contains(version)) return false
        if (requires != null) {
            val req = MavenVersion(requires)
            if (req.isRange) {
                if (!req.contains(version)) return false
            } else {
                // A plain required version acts as a lower bound
                if (version < req) return false
            }
        }
        // With no fields set, every version is accepted.
        return true
    }
}

/** A reject range excludes every version it contains; a plain reject excludes exactly that version. */
internal fun MavenVersion.rejects(version: MavenVersion): Boolean = if (isRange) contains(version) else this == version
