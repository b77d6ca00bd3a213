package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Metadata describing a plugin.
 *
 * @param id The plugin id
 * @param description A description of the plugin
 * @param version The plugin version
 * @param lumeVersion The expected Lume version
 * @param dependencies The plugin's declared dependencies
 * @param sourceSetTypes The source set types provided by the plugin
 * @param capabilities The plugin's declared capabilities
 * @param gradleModuleExporter The id of the gradle module exporter
 */
@Serializable
data class PluginMetadata(
  val id: String,
  val description: String? = null,
  val version: String,
  val lumeVersion: VersionConstraint,
  val dependencies: List<PluginDependency> = listOf(),
  @SerialName("source_set_types") val sourceSetTypes: List<SourceSetType> = listOf(),
  val capabilities: PluginCapabilities,
  @SerialName("gradle_module_exporter") val gradleModuleExporter: String = ""
)
