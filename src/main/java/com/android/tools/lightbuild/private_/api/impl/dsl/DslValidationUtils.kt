/*
 * Checks path strings and reports configuration errors at SnakeYAML node positions. The path-based
 * report resolves a JSON Pointer with findNodeByPath and passes the node to the node-based report.
 * That overload builds a one-based ProblemLocation and files an ERROR with id
 * InvalidConfiguration, or does nothing when the reporter is null.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import java.nio.file.InvalidPathException
import java.nio.file.Paths
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode

internal object DslValidationUtils {
  fun isSafeRelativePath(pathString: String): Boolean {
    if (pathString.isBlank()) return false
    // Reject characters that are illegal in file paths (at least on some platforms)
    // Also reject wildcards.
    val illegalChars = Regex("[<>:\"|?*]")
    if (illegalChars.containsMatchIn(pathString)) return false

    return try {
      val path = Paths.get(pathString)
      // Both checks are needed: on Windows a path such as \dir has a root yet is not absolute, so
      // isAbsolute alone would accept it.
      !path.isAbsolute && path.root == null
    } catch (_: InvalidPathException) {
      false
    }
  }

  fun isSafeModuleReference(pathString: String): Boolean {
    val normalizedPath = if (pathString.startsWith("//")) pathString.substring(2) else pathString
    // Dots are rejected anywhere, so "//app/core" passes as "app/core", while "//lib.v2" and
    // "../x" fail.
    return isSafeRelativePath(normalizedPath) && !normalizedPath.contains(".")
  }

  fun report(
    reporter: ProblemReporter?,
    file: File?,
    node: Node?,
    message: String,
  ) {
    if (reporter == null) return

    val location =
      if (file != null && node != null) {
        // SnakeYAML marks are zero-based, so adding 1 gives a one-based line and column.
        ProblemLocation(file, node.startMark.line + 1, node.startMark.column + 1)
      } else {
        // When only one of file or node is present and the node is missing, line and column come
        // out as 0.
        ProblemLocation(file ?: File(""), (node?.startMark?.line ?: -1) + 1, (node?.startMark?.column ?: -1) + 1)
      }

    reporter.report(
      id = "InvalidConfiguration",
      severity = Severity.ERROR,
      message = message,
      location = location,
    )
  }

  fun report(
    reporter: ProblemReporter?,
    file: File?,
    rootNode: Node?,
    path: String,
    message: String,
  ) {
    // A path that does not resolve falls back to the root node, so the problem still gets a
    // position.
    val node = rootNode?.let { findNodeByPath(it, path) ?: it }
    report(reporter, file, node, message)
  }

  /**
   * Finds a node in an SnakeYAML node tree using an RFC 6901 JSON Pointer.
   */
  fun findNodeByPath(
    root: Node?,
    path: String,
  ): Node? {
    if (root == null) return null
    val cleanPath = path.removePrefix("#")
    if (cleanPath == "" || cleanPath == "/") return root

    val segments =
      cleanPath
        .trimStart('/')
        .split('/')
        .map { it.replace("~1", "/").replace("~0", "~") }

    var current: Node? = root
    for (segment in segments) {
      if (current == null) break
      current =
        when (current) {
          is MappingNode -> {
            // Only scalar keys are matched, and they are compared by their string value.
            current.value.find { (it.keyNode as? ScalarNode)?.value == segment }?.valueNode
          }
          is SequenceNode -> {
            val index = segment.toIntOrNull()
            if (index != null && index in current.value.indices) current.value[index] else null
          }
          else -> null
        }
    }
    return current
  }
}
