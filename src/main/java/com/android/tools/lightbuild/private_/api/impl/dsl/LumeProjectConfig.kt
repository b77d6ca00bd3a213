/*
 * Project settings: required project info, plus module names, repositories, Lume info and build
 * info, all with defaults.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

import com.android.tools.lightbuild.internal.api.dsl.ProjectConfig

data class LumeProjectConfig(
    override val project: ProjectInfo,
    override val modules: List<String> = emptyList(),
    override val repositories: Repositories = Repositories(),
    val lightbuild: LumeInfo? = null,
    override val build: BuildInfo? = null,
) : ProjectConfig {

    /**
     * Maps the interface's lume onto the lightbuild property, so both names return the same value.
     */
    override val lume: LumeInfo?
        get() = lightbuild
}
