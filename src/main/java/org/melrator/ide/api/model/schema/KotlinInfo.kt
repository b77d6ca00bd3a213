/*
 * Serializable Kotlin language and API levels; the other two fields default to null.
 */
package org.melrator.ide.api.model.schema

import kotlinx.serialization.Serializable

@Serializable
data class KotlinInfo(
    val languageLevel: String,
    val apiLevel: String,
    val stdlibLibraryName: String? = null,
    val compilerVersion: String? = null,
)
