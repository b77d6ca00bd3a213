/*
 * Lockfile model of source-set dependency references and definitions, serialized through
 * YamlParser.
 */
package com.android.tools.lightbuild.private_.api

data class ModuleLock(
  val sourceSets: Map<String, List<DependencyRef>> = emptyMap(),
  val dependencies: List<DependencyDef> = emptyList(),
) {
  fun serialize(): String = YamlParser.serializeLockfile(this)
}
