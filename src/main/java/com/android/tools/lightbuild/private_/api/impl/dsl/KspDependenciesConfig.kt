/*
 * Holds module and Maven KSP dependency lists, each empty by default, behind the
 * KspDependenciesConfig interface.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

data class KspDependenciesConfig(
    override val module: List<ModuleKspDependency> = emptyList(),
    override val maven: List<MavenKspDependency> = emptyList(),
) : com.android.tools.lightbuild.internal.api.dsl.KspDependenciesConfig
