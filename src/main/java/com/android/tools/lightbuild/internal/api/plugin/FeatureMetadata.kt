/*
 * Describes a feature plugin as a serializable record; dependencies, source set types and the
 * exporter name default to empty when missing, and two fields read snake_case keys.
 */
package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeatureMetadata(
  val id: String,
  val description: String,
  val version: String,
  val lumeVersion: VersionConstraint,
  val dependencies: List<PluginDependency> = emptyList(),
  @SerialName("source_set_types") val sourceSetTypes: List<SourceSetType> = emptyList(),
  val capabilities: FeatureCapability,
  @SerialName("gradle_module_exporter") val gradleModuleExporter: String = "",
)
