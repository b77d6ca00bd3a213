/*
 * Describes one build task: its name, an optional output file stored as a string through
 * FileAsStringSerializer, and flags for test status, output type, packaging profile and signing.
 * The helpers classify the task by comparing those fields.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class TaskInfo(val task: String,
                    @Serializable(with = FileAsStringSerializer::class) val outputFilePath: File?,
                    val isTest: Boolean = false,
                    val outputType: OutputType = OutputType.UNKNOWN,
                    val packagingProfile: String?=null,
                    val isSigned: Boolean = false) {
    /**
     * False only while outputType is still the UNKNOWN default.
     */
    val hasKnownOutputType
        get() = outputType != OutputType.UNKNOWN
    /**
     * The comparison ignores case, so "Debug" matches, and a null profile gives false for both
     * checks.
     */
    fun isDebug() = this.packagingProfile.equals(DEBUG_PACKAGING_PROFILE, ignoreCase = true)
    fun isRelease() = this.packagingProfile.equals(RELEASE_PACKAGING_PROFILE, ignoreCase = true)
    fun isApk() = outputType == OutputType.APK
    fun isBundle() = outputType == OutputType.BUNDLE

    companion object {
        const val DEBUG_PACKAGING_PROFILE = "debug"
        const val RELEASE_PACKAGING_PROFILE = "release"
    }
}
