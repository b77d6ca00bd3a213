/*
 * Top-level configuration joining project info, module names, repositories, and optional lume and
 * build info.
 */
package com.android.tools.lightbuild.internal.api.dsl

interface ProjectConfig {
    val project: ProjectInfo
    val modules: List<String>
    val repositories: Repositories
    val lume: LumeInfo?
    val build: BuildInfo?
}
