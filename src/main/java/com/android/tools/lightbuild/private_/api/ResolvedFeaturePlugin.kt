/*
 * Represents a resolved feature plugin identified only by its id.
 */
package com.android.tools.lightbuild.private_.api

data class ResolvedFeaturePlugin(
    override val id: String,
) : ResolvedPlugin
