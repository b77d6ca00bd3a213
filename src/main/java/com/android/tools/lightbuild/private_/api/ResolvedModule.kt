/*
 * Holds a module's resolved configuration: its plugin, features, targets, local module
 * dependencies, dependency extractors, source sets, optional Android config, test suites and
 * wrapper path. If no source sets are passed, they are built from every target's applicable source
 * sets, with duplicate names dropped so the first one seen is kept. The lookup methods read
 * resolvedTargets and resolvedSourceSets. Equality and hashing cover every property, but
 * dependency extractors are compared only by their runtime class names.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.RawDependency
import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import com.android.tools.lightbuild.internal.api.plugin.FeatureMetadata
import com.android.tools.lightbuild.internal.api.plugin.PluginMetadata
import java.nio.file.Path

/**
 * Fully resolved module information.
 *
 * This data is immutable.
 */
open class ResolvedModule(
  val name: String,
  val modulePath: Path,
  val config: ModuleConfig,

  // ========================================
  // Resolved plugin information
  // ========================================

  val platformPlugin: PluginMetadata,
  val resolvedFeatures: List<FeatureMetadata>,
  val resolvedTargets: List<ResolvedTarget>,
  val localModuleDependencies: List<String>,
  val dependencyExtractors: List<DependencyExtractor>,

  // ========================================
  // Resolved source sets with dependencies
  // ========================================

  val resolvedSourceSets: List<ResolvedSourceSet> = resolvedTargets
    .flatMap { it.applicableSourceSets }
    .distinctBy { it.name },

  // ========================================
  // Android-specific resolved info (if applicable)
  // ========================================

  val androidConfig: ResolvedAndroidConfig? = null,

  // ========================================
  // Test suites
  // ========================================

  val testSuites: List<String> = emptyList(),

  // ========================================
  // Optional wrapper script path
  // ========================================

  val gradlewPath: String? = null,
) {

  /**
   * Get dependencies organized by source set, skipping source sets without dependencies.
   */
  fun getDependenciesBySourceSet(): Map<SourceSet, List<RawDependency>> {
    // Source sets with no dependencies are left out, so the result is an empty map when none have
    // any. If two source sets give equal SourceSet keys, associate keeps the later entry's
    // dependencies.
    return resolvedSourceSets
      .filter { it.dependencies.isNotEmpty() }
      .associate { SourceSet(it.name, it.testedSourceSet) to it.dependencies }
  }

  /**
   * Find the first target matching the given name.
   */
  fun findTarget(targetName: String): ResolvedTarget? {
    // The match rule lives in ResolvedTarget.matches, and list order decides which target wins
    // when several match. Returns null when nothing matches or the list is empty.
    return resolvedTargets.firstOrNull { it.matches(targetName) }
  }

  /**
   * Get the default target (or first if none marked default).
   */
  fun defaultTarget(): ResolvedTarget? {
    // For targets [a, b] where b is default, this returns b. With [a, b] and no default, it
    // returns a. With no targets, it returns null.
    return resolvedTargets.find { it.isDefault() } ?: resolvedTargets.firstOrNull()
  }

  // Two modules that hold different extractor instances of the same classes, in the same order,
  // are equal. The extractors' own state is never compared.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ResolvedModule) return false
    if (name != other.name) return false
    if (modulePath != other.modulePath) return false
    if (config != other.config) return false
    if (platformPlugin != other.platformPlugin) return false
    if (resolvedFeatures != other.resolvedFeatures) return false
    if (resolvedTargets != other.resolvedTargets) return false
    if (localModuleDependencies != other.localModuleDependencies) return false
    if (resolvedSourceSets != other.resolvedSourceSets) return false
    if (androidConfig != other.androidConfig) return false
    if (testSuites != other.testSuites) return false
    if (gradlewPath != other.gradlewPath) return false
    // Compare extractors by class name only
    if (dependencyExtractors.size != other.dependencyExtractors.size) return false
    // Order matters here: extractor classes [X, Y] and [Y, X] make the modules unequal.
    val thisExtractorClasses = dependencyExtractors.map { it::class.java.name }
    val otherExtractorClasses = other.dependencyExtractors.map { it::class.java.name }
    return thisExtractorClasses == otherExtractorClasses
  }

  // Mirrors equals by combining each field with the usual multiply-by-31 scheme, and null fields
  // add 0. Extractors are hashed by their class-name list, so modules that are equal always get
  // the same hash.
  override fun hashCode(): Int {
    var result = name.hashCode()
    result = 31 * result + modulePath.hashCode()
    result = 31 * result + config.hashCode()
    result = 31 * result + platformPlugin.hashCode()
    result = 31 * result + resolvedFeatures.hashCode()
    result = 31 * result + resolvedTargets.hashCode()
    result = 31 * result + localModuleDependencies.hashCode()
    result = 31 * result + resolvedSourceSets.hashCode()
    result = 31 * result + (androidConfig?.hashCode() ?: 0)
    result = 31 * result + testSuites.hashCode()
    result = 31 * result + (gradlewPath?.hashCode() ?: 0)
    // Hash extractors by their class names only
    result = 31 * result + dependencyExtractors.map { it::class.java.name }.hashCode()
    return result
  }
}
