/*
 * Module KSP processor dependency with fixed flags, compile-private and runtime-off. Because the
 * flags and type sit in the body, data-class equality and copy consider only id.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

import com.android.tools.lightbuild.internal.api.dsl.Dependency

data class ModuleKspDependency(override val id: String) :
    com.android.tools.lightbuild.internal.api.dsl.ModuleKspDependency {
  override val compileFlag = Dependency.CompileFlag.PRIVATE
  override val runtimeFlag = Dependency.RuntimeFlag.OFF
  override var type: String? = null
    private set
}
