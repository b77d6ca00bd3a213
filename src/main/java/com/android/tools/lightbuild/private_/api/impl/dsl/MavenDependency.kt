/*
 * Maven artifact dependency keyed by id. By default it is private at compile time, public at
 * runtime, and has no type.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

import com.android.tools.lightbuild.internal.api.dsl.Dependency

data class MavenDependency(
    override val id: String,
    override val compileFlag: Dependency.CompileFlag = Dependency.CompileFlag.PRIVATE,
    override val runtimeFlag: Dependency.RuntimeFlag = Dependency.RuntimeFlag.PUBLIC,
    override val type: String? = null,
) : com.android.tools.lightbuild.internal.api.dsl.MavenDependency
