/*
 * Names and describes one source folder, with an optional location that defaults to null.
 */
package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

@Serializable
data class SourceSetFolder(
  val name: String,
  val description: String,
  val location: String? = null
)
