package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.plugin.Module
import com.android.tools.lightbuild.internal.api.plugin.PluginExtensionContainer
import com.google.devtools.build.skyframe.SkyValue
import java.io.File

/**
 * Fully resolved module with all dependencies materialized.
 *
 * Implements [Module]. [dependencies] holds the direct, transitive, runtime and compile
 * dependency lists.
 *
 * [extensions] defaults to [moduleBuildConfig.extensions] but is declared as an explicit
 * constructor parameter so that it can be replaced.
 */
data class ConfiguredModuleValue(
  override val moduleName: String,
  override val modulePath: String,
  override val moduleDir: File,
  // Maven coordinates
  override val group: String,
  override val version: String,
  override val platform: String,
  override val type: String,
  /** Target values in this module. */
  val targets: Map<String, ConfiguredTargetValue> = emptyMap(),
  /** All resolved dependencies. */
  val dependencies: DependencySet = DependencySet.EMPTY,
  /**
   * Build configuration of this module; provides the direct module and external dependencies.
   */
  val moduleBuildConfig: ModuleBuildConfigValue,
  /**
   * Extension container for this module. Defaults to [moduleBuildConfig.extensions].
   */
  override val extensions: PluginExtensionContainer = moduleBuildConfig.extensions,
) : SkyValue, Module {
  /**
   * These are getters, not stored fields, so they always reflect moduleBuildConfig and are
   * excluded from equals, hashCode and copy comparisons of this data class.
   */
  val directModuleDependencies: List<String> get() = moduleBuildConfig.directModuleDependencies
  val mainExternalDependencies: List<ConfiguredDependency.ExternalMavenDependency> get() = moduleBuildConfig.mainExternalDependencies

  /**
   * Each list is read from dependencies on every access; replacing dependencies via copy changes
   * all four views together.
   */
  override val directDependencies: List<ConfiguredDependency> get() = dependencies.direct
  override val transitiveDependencies: List<ConfiguredDependency> get() = dependencies.transitive
  override val runtimeDependencies: List<ConfiguredDependency> get() = dependencies.runtime
  override val compileDependencies: List<ConfiguredDependency> get() = dependencies.compile
}
