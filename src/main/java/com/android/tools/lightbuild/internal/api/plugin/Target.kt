package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * A target a capability offers, as its manifest declares it. Every field has a default, so
 * decoding accepts objects that omit any key; an empty [outputLocation] means none.
 */
@Serializable
data class Target(
  val sourceSets: Map<String, SourceSet> = emptyMap(),
  val outputs: Map<String, Output> = emptyMap(),
  val packaging: Map<String, PackagingProfile> = emptyMap(),
  val intermediates: Map<String, Intermediate> = emptyMap(),
  val outputLocation: String = "",
  val isTest: Boolean = false,
  val isDefault: Boolean = false,
)
