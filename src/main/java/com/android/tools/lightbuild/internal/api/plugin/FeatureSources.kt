package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one changes the encoded format.
 */
@Serializable
data class FeatureSources (
    /**
     * Name of the source set.
     */
    val sourceSetName: String,
    val addToPlatformSourceSet: List<String>,
)
