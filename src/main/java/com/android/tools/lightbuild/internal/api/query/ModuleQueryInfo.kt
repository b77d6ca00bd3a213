/*
 * Holds one module's name and path, plus optional platform, type and target lists, as a
 * serializable record.
 */
package com.android.tools.lightbuild.internal.api.query

import kotlinx.serialization.Serializable

/**
 * On decoding, absent optional fields take these defaults; by default kotlinx.serialization leaves
 * default values out when encoding.
 */
@Serializable
data class ModuleQueryInfo(
  val name: String,
  val path: String,
  val platform: String? = null,
  val type: String? = null,
  val buildTargets: List<String> = emptyList(),
  val testTargets: List<String> = emptyList(),
)
