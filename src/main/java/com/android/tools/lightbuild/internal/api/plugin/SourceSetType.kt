package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * Class holding information about a source set type.
 *
 * @param name the name of the source set (e.g. "test")
 * @param folders the folders related to the source set name.
 */
@Serializable
data class SourceSetType(val name: String, val folders: List<SourceSetFolder>) {
}
