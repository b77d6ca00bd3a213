/*
 * Describes one resolved build target: its configuration, output file, applicable source sets,
 * outputs and intermediates, plus helpers for lookup.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.plugin.Target
import java.nio.file.Path

data class ResolvedTarget(
    val qualifiedArtifactName: String,
    val targetName: String,
    val config: Target,
    val absoluteOutputFile: Path?,
    val applicableSourceSets: List<ResolvedSourceSet>,
    val outputs: List<ResolvedOutput>,
    val intermediates: List<ResolvedIntermediate>,
    val outputName: String? = null,
    val packagingProfile: String? = null,
    val directModuleDependencies: List<String> = emptyList(),
) {
    fun isDefault(): Boolean {
        return config.isDefault
    }

    /**
     * Returns true when the argument equals the target name, the qualified artifact name, or the
     * text after its first colon, so "app:debug" matches "debug".
     */
    fun matches(nameOrTarget: String): Boolean {
        return (
            targetName == nameOrTarget ||
                qualifiedArtifactName == nameOrTarget ||
                qualifiedArtifactName.substringAfter(':') == nameOrTarget // match unqualified name
        )
    }
}
