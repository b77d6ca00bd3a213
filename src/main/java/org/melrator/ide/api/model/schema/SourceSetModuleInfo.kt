/*
 * Serializable ModuleInfo describing a source-set module by name, root directory and platform
 * info.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName gives "sourceSetModule" as this class's serial name, the type tag used when it is
 * encoded polymorphically.
 */
@Serializable
@SerialName("sourceSetModule")
public data class SourceSetModuleInfo(
    override val name: String,
    @Serializable(with = FileAsStringSerializer::class)
    override val root: File,

    val platformInfo: PlatformInfo,

    val kotlinInfo: KotlinInfo? = null,

    val taskInfoList: List<TaskInfo> = emptyList(),
) : ModuleInfo
