/*
 * Module dependency given by its id, with scope defaulting to DependencyScope.DEFAULT.
 */
package com.android.tools.lightbuild.internal.api

data class RawModuleDependency(
  override val id: String,
  override val scope: DependencyScope = DependencyScope.DEFAULT,
) : RawDependency
