/*
 * Converts between the path spellings the build uses: quoted strings, project(...) and
 * testFixtures(...) wrappers, ":"-separated Gradle paths, "//"-rooted module names and filesystem
 * directories. Most conversions first pass their input through normalizeModuleName, so "root" and
 * the "//a/b" form act as the shared canonical shape that the Gradle, filesystem, task-name and
 * target-path helpers then rewrite. Each Project overload treats an empty targetPath as "root" and
 * otherwise uses the project name. getOutputFilePath separately fills $name placeholders in an
 * output template.
 */
package com.android.tools.lightbuild.internal.api.util

import com.android.tools.lightbuild.internal.api.Project

import java.io.File
import java.nio.file.InvalidPathException
import java.nio.file.Paths

object LumePaths {
  const val MODULE_FILE_NAME = "lightbuild.yaml"

  const val PROJECT_FILE_NAME = "project.lightbuild.yaml"

  const val VERSION_CATALOG_FILE_NAME = "libs.lightbuild.yaml"

  const val LOCK_FILE_NAME = "resolved.deps"

  const val LUME_EXT = ".yaml"

  const val DOT_LUME_FOLDER = ".lightbuild"

  const val GRADLE_EXPORT_DIR = ".lightbuild/gradle"

  const val ARTIFACTS_DIR_NAME = "_artifacts_"

  /**
   * Final dotted suffixes that toFileSystemPath strips, so "//app.test" maps to the "app"
   * directory.
   */
  private val KNOWN_TARGET_SUFFIXES =
    setOf("main", "test", "testFixtures", "androidTest", "integrationTest")

  /**
   * Empty segments from leading, trailing or doubled slashes are ignored, and matching ignores
   * case, so "a//_ARTIFACTS_/" returns true.
   */
  fun usesReservedArtifactsDirName(modulePath: String): Boolean {
    val segments = modulePath.split('/').filter { it.isNotEmpty() }
    return segments.any { it.equals(ARTIFACTS_DIR_NAME, ignoreCase = true) }
  }

  fun isModuleReference(path: String): Boolean {
    val cleanPath = unquote(path.trim())
    // A reference is recognized only by its prefix after trimming and unquoting;
    // "group:artifact:1.0" has none of these prefixes, so it counts as external.
    return cleanPath.startsWith("//") ||
      cleanPath.startsWith("/") ||
      cleanPath.startsWith(":") ||
      cleanPath.startsWith(File.separator) ||
      cleanPath.startsWith("project(") ||
      cleanPath.startsWith("testFixtures(")
  }

  fun isExternalDependency(id: String): Boolean = !isModuleReference(id)

  fun normalizeModuleName(path: String): String {
    // Both the platform separator and a backslash become "/", so "a\\b" yields "//a/b" on any OS.
    var current = unquote(path.trim()).replace(File.separator, "/").replace("\\", "/")
    var lastPath: String
    // Unwraps nested wrappers until a pass changes nothing: testFixtures(project(":lib")) becomes
    // project(":lib"), then ":lib", and a third pass stops, giving "//lib".
    do {
      lastPath = current
      if (current.startsWith("project(")) {
        current = current.substringAfter("project(").substringBeforeLast(")").trim().trim('"', '\'')
      } else if (current.startsWith("testFixtures(")) {
        current =
          current.substringAfter("testFixtures(").substringBeforeLast(")").trim().trim('"', '\'')
      }
    } while (current != lastPath)

    val cleanPath = current.trim()

    // Only a leading "/" or ":" is replaced, so ":a:b" becomes "//a:b" with the inner colon kept;
    // empty input and "root" both give "root".
    return when {
      cleanPath.isEmpty() -> "root"
      cleanPath == "root" -> "root"
      cleanPath.startsWith("//") -> cleanPath
      cleanPath.startsWith("/") -> "//" + cleanPath.removePrefix("/")
      cleanPath.startsWith(":") -> "//" + cleanPath.removePrefix(":")
      else -> {
        "//$cleanPath"
      }
    }
  }

  fun unquote(path: String): String = path.removeSurrounding("\"").removeSurrounding("'")

  fun toGradlePath(lumePath: String): String {
    val normalized = normalizeModuleName(lumePath)
    // Root becomes the Gradle root ":", and "//a/b" becomes ":a:b".
    if (normalized == "root") return ":"
    val clean = normalized.removePrefix("//")
    val segments = clean.split("/")
    return ":" + segments.joinToString(":")
  }

  fun toGradlePath(project: Project): String {
    // A project with an empty targetPath counts as root whatever its name.
    val moduleName = if (project.targetPath.isEmpty()) "root" else project.name
    return toGradlePath(moduleName)
  }

  fun toFileSystemPath(lumePath: String): String {
    val normalized = normalizeModuleName(lumePath)
    if (normalized == "root") return ""
    val clean = normalized.removePrefix("//")
    val lastSlash = clean.lastIndexOf('/')
    val dir = if (lastSlash >= 0) clean.substring(0, lastSlash) else ""
    val segment = if (lastSlash >= 0) clean.substring(lastSlash + 1) else clean

    // Only a suffix listed in KNOWN_TARGET_SUFFIXES is dropped: "//a/b.test" gives "a/b", while
    // "//a/b.v2" stays "a/b.v2".
    val lastDot = segment.lastIndexOf('.')
    if (lastDot >= 0 && KNOWN_TARGET_SUFFIXES.contains(segment.substring(lastDot + 1))) {
      val mainDir = segment.substring(0, lastDot)
      return if (dir.isNotEmpty()) "$dir/$mainDir" else mainDir
    }
    return clean
  }

  fun toFileSystemPath(project: Project): String {
    val moduleName = if (project.targetPath.isEmpty()) "root" else project.name
    return toFileSystemPath(moduleName)
  }

  fun getSafeArtifactName(moduleName: String): String {
    val fsPath = toFileSystemPath(moduleName)
    // The last filesystem segment is the artifact name, so "//libs/core.main" gives "core".
    return if (fsPath.isEmpty()) "root" else fsPath.substringAfterLast('/')
  }

  fun getSafeArtifactName(project: Project): String {
    val moduleName = if (project.targetPath.isEmpty()) "root" else project.name
    return getSafeArtifactName(moduleName)
  }

  /**
   * Only the literal "root" or ":" is special here; any other name is normalized first, so "app"
   * with "build" gives "//app:build".
   */
  fun getQualifiedTaskName(moduleName: String, taskName: String): String =
    if (moduleName == "root" || moduleName == ":") ":$taskName"
    else "${normalizeModuleName(moduleName)}:$taskName"

  fun getQualifiedTaskName(project: Project, taskName: String): String {
    val moduleName = if (project.targetPath.isEmpty()) "root" else project.name
    return getQualifiedTaskName(moduleName, taskName)
  }

  fun splitTaskName(qualifiedTaskName: String): Pair<String, String> {
    // Splits at the last colon, so "//a:b:assemble" yields module "//a:b" and task "assemble"; no
    // colon, or an empty module part, means root.
    val lastColon = qualifiedTaskName.lastIndexOf(':')
    return if (lastColon == -1) {
      "root" to qualifiedTaskName
    } else {
      val modulePart = qualifiedTaskName.substring(0, lastColon)
      val taskPart = qualifiedTaskName.substring(lastColon + 1)
      (if (modulePart.isEmpty()) "root" else normalizeModuleName(modulePart)) to taskPart
    }
  }

  data class ParsedTargetPath(val modulePath: String, val targetName: String)

  fun parseTargetPath(targetPath: String, defaultTarget: String = ""): ParsedTargetPath {
    val cleanTarget = unquote(targetPath.trim())
    /**
     * The bare forms "", "root" and ":" all mean root with the default target.
     */
    if (cleanTarget.isEmpty() || cleanTarget == "root") return ParsedTargetPath("root", defaultTarget)
    if (cleanTarget == ":") return ParsedTargetPath("root", defaultTarget)

    val lastColon = cleanTarget.lastIndexOf(':')
    /**
     * With no colon, or only a leading one as in ":app", the whole string is the module and gets
     * defaultTarget; ":a:b" falls through and is rejected below.
     */
    if (lastColon <= 0) return ParsedTargetPath(normalizeModuleName(cleanTarget), defaultTarget)

    val rawModulePath = cleanTarget.substring(0, lastColon)
    val targetName = cleanTarget.substring(lastColon + 1).trim()

    /**
     * Rejects multi-colon Gradle-style input, a module part of just "//" or "/" as in "//:x", and
     * an empty target name as in "//a:".
     */
    if (
      cleanTarget.startsWith(":") ||
        rawModulePath == "//" ||
        rawModulePath == "/" ||
        rawModulePath.isEmpty() ||
        targetName.isEmpty()
    ) {
      throw InvalidTargetPathException(targetPath)
    }

    val modulePath = normalizeModuleName(rawModulePath)
    return ParsedTargetPath(modulePath, targetName)
  }

  fun normalizeTargetPath(modulePath: String, targetName: String = ""): String {
    val normalized = normalizeModuleName(modulePath)
    return if (targetName.isEmpty()) normalized else "$normalized:$targetName"
  }

  fun toTargetDependencyPath(rawId: String, defaultTarget: String = ""): String {
    val (modulePath, targetName) = parseTargetPath(rawId, defaultTarget)
    return normalizeTargetPath(modulePath, targetName)
  }

  /**
   * "//a/b:compile" gives ":a:b:compile"; a root task such as "compile" gives ":compile".
   */
  fun toGradleTaskPath(qualifiedTaskName: String): String {
    val (modulePart, taskPart) = splitTaskName(qualifiedTaskName)
    val gradleModule = toGradlePath(modulePart)
    return if (gradleModule == ":") ":$taskPart" else "$gradleModule:$taskPart"
  }

  fun getOutputFilePath(
    template: String,
    output: String,
    packaging: String,
    moduleName: String,
    extensionName: String,
  ): String {
    // Accepts both $name and ${name}; a capitalized name such as $ModuleName picks the same value
    // with its first character titlecased, so "app" becomes "App", and an unknown name throws.
    val resolved =
      template.replace(Regex("""\$(?:\{([a-zA-Z0-9_]+)}|([a-zA-Z0-9_]+))""")) { matchResult ->
        val param = matchResult.groups[1]?.value ?: matchResult.groups[2]?.value ?: ""
        val isPascalCase = param.firstOrNull()?.isUpperCase() ?: false
        val paramName = param.replaceFirstChar { it.lowercaseChar() }

        val value =
          when (paramName) {
            "output" -> output
            "moduleName" -> moduleName
            "extensionName" -> extensionName
            "packaging" -> packaging
            else -> throw IllegalArgumentException("Unknown parameter: \$$param")
          }

        if (isPascalCase) {
          value.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        } else {
          value
        }
      }

    // Paths.get only validates; the resolved string is returned unchanged, and a parse failure is
    // rethrown as IllegalArgumentException.
    return try {
      Paths.get(resolved)
      resolved
    } catch (e: InvalidPathException) {
      throw IllegalArgumentException("The resulting path is not a valid file path: $resolved", e)
    }
  }

  fun extractModuleReference(id: String): String? {
    val cleanId = unquote(id)
    if (!isModuleReference(cleanId)) return null
    return normalizeModuleName(cleanId)
  }

  fun formatModuleRefKey(id: String, moduleName: String): String {
    return when {
      // The testFixtures wrapper is kept only when the raw id starts with it.
      id.startsWith("testFixtures(") -> "testFixtures($moduleName)"
      else -> moduleName
    }
  }

  fun matchesArtifactIdIgnoringPlatformSuffix(
    candidateArtifactId: String,
    requestedArtifactId: String,
  ): Boolean {
    // Only the candidate is stripped, so "core-jvm" matches a request for "core" but "core" does
    // not match "core-jvm".
    return candidateArtifactId == requestedArtifactId ||
      candidateArtifactId.removeSuffix("-jvm").removeSuffix("-android") == requestedArtifactId
  }

  /** Replaces ':' with '\u0000' so that null sorts before all normal characters. */
  fun toDependencySortKey(id: String): String = id.replace(':', '\u0000')
}
