/*
 * Sealed dependency type whose compile, runtime and exported flags come straight from its scope.
 */
package com.android.tools.lightbuild.internal.api

sealed interface RawDependency {
  val id: String
  val scope: DependencyScope

  val compile: Boolean get() = scope.compile
  val runtime: Boolean get() = scope.runtime
  val exported: Boolean get() = scope.exported
}
