/*
 * Serializable ModuleInfo holding a module name and root directory; the root is encoded through
 * FileAsStringSerializer.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When encoded polymorphically as a ModuleInfo, "unknownModule" is the type discriminator value
 * written.
 */
@Serializable
@SerialName("unknownModule")
data class UnknownModuleInfo(
    override val name: String,
    @Serializable(with = FileAsStringSerializer::class)
    override val root: File
) : ModuleInfo
