/*
 * Immutable version-catalog dependency keyed by id. Unless other flags are given, it is private at
 * compile time and public at runtime, and its type is null.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

import com.android.tools.lightbuild.internal.api.dsl.Dependency

public data class CatalogDependency(
  override val id: String,
  override val compileFlag: Dependency.CompileFlag = Dependency.CompileFlag.PRIVATE,
  override val runtimeFlag: Dependency.RuntimeFlag = Dependency.RuntimeFlag.PUBLIC,
  override val type: String? = null,
) : com.android.tools.lightbuild.internal.api.dsl.CatalogDependency
