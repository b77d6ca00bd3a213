/*
 * Immutable holder of module, Maven and catalog dependency lists, each empty by default, so a
 * config with no dependencies needs no arguments.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

public data class DependenciesConfig(
  override val module: List<com.android.tools.lightbuild.internal.api.dsl.ModuleDependency> = emptyList(),
  override val maven: List<com.android.tools.lightbuild.internal.api.dsl.MavenDependency> = emptyList(),
  override val catalog: List<com.android.tools.lightbuild.internal.api.dsl.CatalogDependency> = emptyList(),
) : com.android.tools.lightbuild.internal.api.dsl.DependenciesConfig
