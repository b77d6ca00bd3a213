/*
 * Serializable pairing of a library name with its jar File, encoded through
 * FileAsStringSerializer.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class LibraryInfo(
    val name: String,
    @Serializable(with = FileAsStringSerializer::class) val jarPath: File,
)
