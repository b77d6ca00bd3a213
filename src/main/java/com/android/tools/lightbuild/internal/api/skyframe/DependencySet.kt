/*
 * Holds a module's direct module and external Maven dependencies and derives four lazily cached
 * views: the flat direct list, the transitive closure with each entry's runtime flag set by its
 * path, the runtime closure and the compile classpath. Each closure walks the nested DependencySet
 * graph depth-first. It keeps the first entry per id in a LinkedHashMap, so order follows first
 * discovery. Visited nodes are tracked by identity, so a shared subgraph is walked once per
 * traversal mode.
 */
package com.android.tools.lightbuild.internal.api.skyframe

import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedHashMap

/** Direct module and external dependencies, with lazily computed direct, transitive, runtime and compile views. */
data class DependencySet(
  val directModules: List<ScopedModuleDependency> = listOf(),
  val directExternal: List<ConfiguredDependency.ExternalMavenDependency> = listOf(),
) {
  fun isEmpty(): Boolean = directModules.isEmpty() && directExternal.isEmpty()

  /**
   * Module entries come before externals, and duplicate ids are not removed here.
   */
  val direct: List<ConfiguredDependency> by lazy {
    if (isEmpty()) listOf() else {
      directModules.map { it.module } + directExternal
    }
  }

  val transitive: List<ConfiguredDependency> by lazy {
    if (isEmpty()) listOf() else {
      val result = LinkedHashMap<String, ConfiguredDependency>()
      // A node is walked at most once on a runtime path and at most once on a non-runtime path, so
      // a later runtime visit can still upgrade entries first seen without runtime.
      val visitedRuntime = Collections.newSetFromMap(IdentityHashMap<DependencySet, Boolean>())
      val visitedNonRuntime = Collections.newSetFromMap(IdentityHashMap<DependencySet, Boolean>())
      traverseTransitive(visitedRuntime, visitedNonRuntime, result, this, parentRuntime = true)
      result.values.toList()
    }
  }

  /**
   * Only modules whose own runtime flag is set are followed, so a non-runtime module hides its
   * whole subtree instead of being kept with runtime off.
   */
  val runtime: List<ConfiguredDependency> by lazy {
    if (isEmpty()) listOf() else {
      val result = LinkedHashMap<String, ConfiguredDependency>()
      val visited = Collections.newSetFromMap(IdentityHashMap<DependencySet, Boolean>())
      traverseRuntime(visited, result, this)
      result.values.toList()
    }
  }

  val compile: List<ConfiguredDependency> by lazy {
    if (isEmpty()) listOf() else {
      val result = LinkedHashMap<String, ConfiguredDependency>()
      val visitedExported = Collections.newSetFromMap(IdentityHashMap<DependencySet, Boolean>())
      // Each compile-scoped direct module and its exported closure are added before the direct
      // externals, so on an id clash the module side wins.
      for (scoped in directModules) {
        if (scoped.module.compile) {
          result.putIfAbsent(scoped.module.id, scoped.module)
          // Below the first level, only compile and exported entries are reached.
          traverseExported(visitedExported, result, scoped.dependencies)
        }
      }
      for (ext in directExternal) {
        if (ext.compile) result.putIfAbsent(ext.id, ext)
      }
      result.values.toList()
    }
  }

  private fun recordTransitive(
    result: LinkedHashMap<String, ConfiguredDependency>,
    dep: ConfiguredDependency,
    parentRuntime: Boolean,
  ) {
    // For example, an entry reached through a non-runtime module gets runtime false, and a later
    // fully runtime path upgrades it to true.
    val effRuntime = parentRuntime && dep.runtime
    val existing = result[dep.id]
    when {
      existing == null -> result[dep.id] = dep.withRuntime(effRuntime)
      // Replacing the value keeps the key's original position, and an entry that is already
      // runtime is never downgraded.
      !existing.runtime && effRuntime -> result[dep.id] = existing.withRuntime(true)
    }
  }

  private fun traverseTransitive(
    visitedRuntime: MutableSet<DependencySet>,
    visitedNonRuntime: MutableSet<DependencySet>,
    result: LinkedHashMap<String, ConfiguredDependency>,
    node: DependencySet,
    parentRuntime: Boolean,
  ) {
    if (parentRuntime) {
      if (!visitedRuntime.add(node)) return
    }
    else {
      // A runtime walk of this node has already recorded its entries with the strongest flag, so a
      // non-runtime walk would add nothing.
      if (visitedRuntime.contains(node)) return
      if (!visitedNonRuntime.add(node)) return
    }
    for (scoped in node.directModules) {
      recordTransitive(result, scoped.module, parentRuntime)
      // The child's parentRuntime stays false once any module on the path is not runtime.
      traverseTransitive(visitedRuntime, visitedNonRuntime, result, scoped.dependencies, parentRuntime && scoped.module.runtime)
    }
    for (ext in node.directExternal) recordTransitive(result, ext, parentRuntime)
  }

  private fun traverseRuntime(
    visited: MutableSet<DependencySet>,
    result: LinkedHashMap<String, ConfiguredDependency>,
    node: DependencySet,
  ) {
    if (!visited.add(node)) return
    for (scoped in node.directModules) {
      if (scoped.module.runtime) {
        result.putIfAbsent(scoped.module.id, scoped.module)
        traverseRuntime(visited, result, scoped.dependencies)
      }
    }
    for (ext in node.directExternal) {
      if (ext.runtime) result.putIfAbsent(ext.id, ext)
    }
  }

  private fun traverseExported(
    visitedExported: MutableSet<DependencySet>,
    result: LinkedHashMap<String, ConfiguredDependency>,
    node: DependencySet,
  ) {
    if (!visitedExported.add(node)) return
    for (scoped in node.directModules) {
      if (scoped.module.compile && scoped.module.exported) {
        result.putIfAbsent(scoped.module.id, scoped.module)
        traverseExported(visitedExported, result, scoped.dependencies)
      }
    }
    for (ext in node.directExternal) {
      if (ext.compile && ext.exported) result.putIfAbsent(ext.id, ext)
    }
  }

  companion object {
    val EMPTY = DependencySet()
  }
}
