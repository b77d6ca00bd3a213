package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Module that holds other modules, referenced by name.
 */
@SerialName("holderModule")
@Serializable
public data class HolderModuleInfo(
    override val name: String,
    @Serializable(with = FileAsStringSerializer::class) override val root: File,
    val childModuleNames: List<String>,
) : ModuleInfo
