/*
 * A serializable record of a home directory, which FileAsStringSerializer encodes instead of the
 * default File handling.
 */
package org.melrator.ide.api.model.schema

import java.io.File

import kotlinx.serialization.Serializable

@Serializable
public data class SdkInfo(
    @Serializable(with = FileAsStringSerializer::class)
    val homePath: File,
)
