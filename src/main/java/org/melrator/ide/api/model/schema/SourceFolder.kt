/*
 * Serializable record pairing a source folder's location, serialized through
 * FileAsStringSerializer, with its originating plugin's id.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

@Serializable
public class SourceFolder (
    @Serializable(with = FileAsStringSerializer::class)
    public val location: File,
    public val originatingPluginId: String,
)
