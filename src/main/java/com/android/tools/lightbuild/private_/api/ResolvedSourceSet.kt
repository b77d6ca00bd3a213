/*
 * Holds a source set resolved for one platform, with its folders, configuration, optional tested
 * source set name and raw dependencies.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.RawDependency
import com.android.tools.lightbuild.internal.api.plugin.SourceSetType

data class ResolvedSourceSet(
    val platform: String,
    val name: String,
    val location: String,
    val folders: List<ResolvedSourceFolder>,
    val config: SourceSetType,
    val testedSourceSet: String? = null,
    val dependencies: List<RawDependency> = emptyList(),
)
