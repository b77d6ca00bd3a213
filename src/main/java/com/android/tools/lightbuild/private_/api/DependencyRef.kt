package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.DependencyScope

/**
 * A reference to a dependency in a lock file.
 *
 * Contains dependency configuration flags and scopes but no artifact definitions.
 * The optional [compileFlag] defaults to PRIVATE; the optional [runtimeFlag] defaults to PUBLIC.
 *
 * - [id] (`String?`): key of a dependency definition
 * - [module] (`String?`): `group:artifact`, looked up in the resolved dependency graph.
 *
 * @property compileFlag PRIVATE, PUBLIC, or OFF.
 * @property runtimeFlag PUBLIC or OFF.
 */
data class DependencyRef(
  val id: String? = null,
  val module: String? = null,
  val compileFlag: LockCompileFlag = LockCompileFlag.PRIVATE,
  val runtimeFlag: LockRuntimeFlag = LockRuntimeFlag.PUBLIC,
) {
  /**
   * Exported only for PUBLIC; PRIVATE still compiles but is not passed on to dependents.
   */
  val exported: Boolean get() = compileFlag == LockCompileFlag.PUBLIC
  /**
   * Both PRIVATE and PUBLIC count as compile, so the defaults give compile and runtime but not
   * exported.
   */
  val compile: Boolean get() = compileFlag != LockCompileFlag.OFF
  /**
   * Any runtime flag other than PUBLIC, such as OFF, leaves the dependency out of runtime.
   */
  val runtime: Boolean get() = runtimeFlag == LockRuntimeFlag.PUBLIC

  /** The [DependencyScope] derived from this dependency's flags. */
  val scope: DependencyScope get() = DependencyScope(compile, runtime, exported)
}
