/*
 * Serializable holder for a list of location strings, encoded by kotlinx.serialization.
 */
package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

@Serializable
data class Intermediate (
    val locations: List<String>,
)
