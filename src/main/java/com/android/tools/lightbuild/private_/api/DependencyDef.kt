package com.android.tools.lightbuild.private_.api

/**
 * A dependency node in the resolved dependency graph.
 *
 * [id] is `group:artifact` (no version).
 *
 * @property requestedVersion raw requested version string, or `null` if omitted.
 * @property resolvedVersion resolved version, or `null` if unresolved.
 * @property artifacts artifact definitions keyed by classifier, or empty if no artifacts declared.
 * @property isPlatform `true` if this is a `platform()` BOM.
 * @property isConstraintOnly `true` for unresolved constraint-only dependencies.
 * @property transitiveDependencies child dependency IDs (`group:artifact`).
 */
data class DependencyDef(
  val id: String,
  val requestedVersion: String? = null,
  val resolvedVersion: String? = null,
  val artifacts: Map<String, LockArtifact> = emptyMap(),
  val isPlatform: Boolean = false,
  val isConstraintOnly: Boolean = false,
  val transitiveDependencies: List<String> = emptyList(),
)
