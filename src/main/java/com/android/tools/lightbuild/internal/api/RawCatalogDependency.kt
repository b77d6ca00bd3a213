/*
 * Dependency given by a catalog id, with scope defaulting to DependencyScope.DEFAULT.
 */
package com.android.tools.lightbuild.internal.api

data class RawCatalogDependency(
  override val id: String,
  override val scope: DependencyScope = DependencyScope.DEFAULT,
) : RawDependency
