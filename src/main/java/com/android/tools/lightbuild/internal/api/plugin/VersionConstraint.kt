package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * Constraint on a version value.
 *
 * If values are null, it means the constraint is not specified.
 *
 */
@Serializable
data class VersionConstraint(
    val min: String,
    val max: String? = null,
    // if value does not accept the constraint, what value should be used?
    val target: String? = null
) {
}
