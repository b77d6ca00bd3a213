/*
 * Turns raw dependency entries into typed dependency objects. Implementers supply
 * extractDependencies over a raw map, while parseDependencyItem is a shared default: it accepts a
 * plain string or a map whose first entry holds compile, runtime and type options, and wraps the
 * result in the Maven, module or catalog class the caller picks.
 */
package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.DependencyScope
import com.android.tools.lightbuild.internal.api.RawCatalogDependency
import com.android.tools.lightbuild.internal.api.RawDependency
import com.android.tools.lightbuild.internal.api.RawMavenDependency
import com.android.tools.lightbuild.internal.api.RawModuleDependency

/** Interface for extracting dependencies of a module. */
interface DependencyExtractor {
  fun extractDependencies(rawMap: Map<String, Any>): ExtractedDependencies

  data class ExtractedDependencies(
    val dependencies: Map<String, List<RawDependency>>,
    val mapSourceSetToTestedSourceSet: Map<String, String>,
  )

  /**
   * Null, and anything that is neither a string nor a map, yields null.
   */
  fun parseDependencyItem(item: Any?, type: DependencyItemType): RawDependency? {
    if (item == null) return null

    val (valueStr, scope) =
      when (item) {
        is String -> {
          // A bare string carries no options, so it gets the default scope.
          Pair(item, DependencyScope.DEFAULT)
        }
        is Map<*, *> -> {
          // Only the first entry is read, and an empty map yields null.
          val entry = item.entries.firstOrNull() ?: return null
          val key = entry.key?.toString() ?: return null
          // A non-map value leaves compile, runtime and type all null.
          val options = entry.value as? Map<*, *>

          val compile = options?.get(COMPILE)?.toString()
          val runtime = options?.get(RUNTIME)?.toString()
          val typeExt = options?.get(TYPE)?.toString()

          // For example, key ":lib" with type "test-fixtures" becomes "testFixtures(:lib)".
          val fullValue = if (typeExt == TEST_FIXTURES_TYPE) "$TEST_FIXTURES_PREFIX($key)" else key
          Pair(fullValue, DependencyScope.fromOptions(compile, runtime))
        }
        else -> return null
      }

    return when (type) {
      DependencyItemType.MAVEN -> RawMavenDependency(valueStr, scope)
      DependencyItemType.MODULE -> RawModuleDependency(valueStr, scope)
      DependencyItemType.CATALOG -> RawCatalogDependency(valueStr, scope)
    }
  }

  enum class DependencyItemType {
    MAVEN,
    MODULE,
    CATALOG,
  }

  companion object {
    const val COMPILE = "compile"
    const val RUNTIME = "runtime"
    const val TYPE = "type"
    const val TEST_FIXTURES_TYPE = "test-fixtures"
    const val TEST_FIXTURES_PREFIX = "testFixtures"
  }
}
