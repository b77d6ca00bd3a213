/*
 * Holds one serializable sync result, where modules and dependency entries are required and the
 * other lists and details fall back to empty or null when missing from the input.
 */
package org.melrator.ide.api.model.schema

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The projectLevelKotlinInfo property is read and written under the serialized key "kotlinInfo".
 */
@Serializable
data class SyncInfo(
    val modules: List<ModuleInfo>,
    val dependencyInfo: List<DependencyInfo>,
    val libraries: List<LibraryInfo> = emptyList(),
    val androidLibraries: List<AndroidLibraryInfo> = emptyList(),
    val jdkInfo: JdkInfo? = null,
    val sdkInfo: SdkInfo? = null,
    @SerialName("kotlinInfo") val projectLevelKotlinInfo: KotlinInfo? = null,
    val buildInfo: BuildInfo? = null,
    val lightbuildInfo: LightbuildInfo? = null,
)
