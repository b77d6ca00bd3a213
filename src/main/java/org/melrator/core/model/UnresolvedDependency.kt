package org.melrator.core.model

/**
 * A dependency declaration that could not be resolved.
 */
data class UnresolvedDependency(
    val moduleName: String,
    val scope: String,
    val dependencyString: String
)
