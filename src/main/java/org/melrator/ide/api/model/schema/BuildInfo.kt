/*
 * Serializable build description: binary path, stored through FileAsStringSerializer, plus a
 * string-to-string environment map that defaults to empty.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

@Serializable
public data class BuildInfo(
    @Serializable(with = FileAsStringSerializer::class) val binaryPath: File,
    val environment: Map<String, String> = emptyMap(),
)
