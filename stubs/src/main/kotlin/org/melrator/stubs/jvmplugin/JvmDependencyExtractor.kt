// Stand-in for the JVM platform plugin's dependency extractor (plugins are outside code, loaded by
// class name from META-INF/lightbuild/plugin.yaml): called members only.
package org.melrator.stubs.jvmplugin

import com.android.tools.lightbuild.internal.api.RawDependency
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor.DependencyItemType

/**
 * Reads the module's `dependencies` block into source set "main", and the `dependencies` block of
 * each `tests` suite into a source set of the suite's name that tests "main". A block has `maven`,
 * `module` and `catalog` lists of items as [parseDependencyItem] takes them.
 */
class JvmDependencyExtractor : DependencyExtractor {
  override fun extractDependencies(rawMap: Map<String, Any>): DependencyExtractor.ExtractedDependencies {
    val dependencies = mutableMapOf("main" to parseBlock(rawMap["dependencies"]))
    val tested = mutableMapOf<String, String>()
    (rawMap["tests"] as? Map<*, *>)?.forEach { (suite, config) ->
      dependencies[suite.toString()] = parseBlock((config as? Map<*, *>)?.get("dependencies"))
      tested[suite.toString()] = "main"
    }
    return DependencyExtractor.ExtractedDependencies(dependencies, tested)
  }

  private fun parseBlock(block: Any?): List<RawDependency> {
    val lists = block as? Map<*, *> ?: return emptyList()
    return DependencyItemType.entries.flatMap { type ->
      (lists[type.name.lowercase()] as? List<*>).orEmpty().mapNotNull { parseDependencyItem(it, type) }
    }
  }
}
