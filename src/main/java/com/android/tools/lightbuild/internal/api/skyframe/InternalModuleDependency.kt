package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.DependencyScope

/** An internal-module dependency: a path to the target module plus its scope. */
data class InternalModuleDependency(
  val modulePath: String,
  val scope: DependencyScope = DependencyScope.DEFAULT,
) {
  /**
   * Each flag is read from scope on access, and the default scope is DependencyScope.DEFAULT.
   */
  val compile: Boolean get() = scope.compile
  val runtime: Boolean get() = scope.runtime
  val exported: Boolean get() = scope.exported
}
