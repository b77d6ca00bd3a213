/*
 * Serializable holder of a single home folder, written through FileAsStringSerializer.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class JdkInfo(
    @Serializable(with = FileAsStringSerializer::class)
    val homePath: File,
)
