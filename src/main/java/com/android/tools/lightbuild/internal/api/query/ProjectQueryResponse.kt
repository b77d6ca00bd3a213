/*
 * Serializable record pairing a query string with target and module info lists.
 */
package com.android.tools.lightbuild.internal.api.query

import kotlinx.serialization.Serializable

/**
 * Default empty lists let decoding succeed when targets or modules are absent.
 */
@Serializable
internal data class ProjectQueryResponse(
  val query: String,
  val targets: List<TargetQueryInfo> = listOf(),
  val modules: List<ModuleQueryInfo> = listOf(),
)
