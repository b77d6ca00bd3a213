/*
 * Carries one queried target's details as a serializable value.
 */
package com.android.tools.lightbuild.internal.api.query

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding.
 */
@Serializable
data class TargetQueryInfo(
  val target: String,
  val command: String,
  val module: String,
  val description: String = "",
  val outputLocations: List<String> = emptyList(),
  val platform: String? = null,
  val type: String? = null,
  val taskName: String? = null
)
