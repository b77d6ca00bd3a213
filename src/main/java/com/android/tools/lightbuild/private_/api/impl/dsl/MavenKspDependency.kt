/*
 * Maven KSP processor dependency that is compile-private and runtime-off. Equality, hashCode and
 * copy use only id, since the flags and type are declared in the body.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

import com.android.tools.lightbuild.internal.api.dsl.Dependency

data class MavenKspDependency(override val id: String) :
    com.android.tools.lightbuild.internal.api.dsl.MavenKspDependency {
  override val compileFlag = Dependency.CompileFlag.PRIVATE
  override val runtimeFlag = Dependency.RuntimeFlag.OFF
  override var type: String? = null
    private set
}
