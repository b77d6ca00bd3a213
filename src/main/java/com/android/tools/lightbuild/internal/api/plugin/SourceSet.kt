/*
 * Holds one source set's settings as an immutable value decoded with kotlinx.serialization.
 */
package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes, and a dependency entry may
 * map to null.
 */
@Serializable
data class SourceSet(
  val type: String? = null,
  val cardinality: String? = null,
  val isDefault: Boolean = false,
  val isImplicit: Boolean = false,
  val dependencies: Map<String, DependencyProperties?> = emptyMap()
)
