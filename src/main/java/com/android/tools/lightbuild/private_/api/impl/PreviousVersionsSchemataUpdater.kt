/*
 * Keeps per-version snapshots of the two lightbuild YAML JSON schemas beside a
 * previous-versions.txt list in a resources directory. main takes resources directories from its
 * arguments or by searching, then update copies the schemas into a folder named after the highest
 * listed version. The same work is mirrored into the paired source or build resources directory
 * when one exists. isVersionIncluded reports whether a version is both listed and fully
 * snapshotted. No state is kept between calls; everything is read from the filesystem each time.
 */
package com.android.tools.lightbuild.private_.api.impl

import com.android.tools.lightbuild.internal.api.LightbuildVersion
import com.android.tools.lightbuild.internal.api.LumeConstants
import java.io.File

object PreviousVersionsSchemataUpdater {
  @JvmStatic
  fun main(args: Array<String>) {
    // Each argument is taken as a resources directory path; with none, resolveDefaultResourcesDir
    // searches for one and throws if nothing is found.
    val resourcesDirs = if (args.isNotEmpty()) {
      args.map(::File)
    } else {
      listOf(resolveDefaultResourcesDir())
    }

    for (resourcesDir in resourcesDirs) {
      val updated = update(resourcesDir = resourcesDir, currentVersion = LumeConstants.CURRENT_LIGHTBUILD_VERSION)
      if (updated) {
        println("Updated previous version schemata in ${resourcesDir.absolutePath}")
      } else {
        println("No previous version schemata update needed in ${resourcesDir.absolutePath}")
      }
    }
  }

  /**
   * True only when the version appears in previous-versions.txt and its folder holds both schema
   * files; a missing list file yields false.
   */
  fun isVersionIncluded(
    resourcesDir: File = resolveDefaultResourcesDir(),
    version: LightbuildVersion = LumeConstants.CURRENT_LIGHTBUILD_VERSION,
  ): Boolean {
    val previousVersionsFile = resourcesDir.resolve(PREVIOUS_VERSIONS_FILE_NAME)
    if (!previousVersionsFile.isFile) {
      return false
    }

    val versionString = version.toString()
    val existingVersions = previousVersionsFile
      .readLines()
      .map { it.trim() }
      .filter { it.isNotEmpty() }
    val isListedInPreviousVersions =
      existingVersions.any { it == versionString || LightbuildVersion.tryParse(it) == version }
    if (!isListedInPreviousVersions) {
      return false
    }

    val versionDir = resourcesDir.resolve(versionString)
    return versionDir.isDirectory &&
      versionDir.resolve(PROJECT_SCHEMA_FILE_NAME).isFile &&
      versionDir.resolve(MODULE_SCHEMA_FILE_NAME).isFile
  }

  /**
   * Returns true if either directory got a new snapshot. The sibling is processed after the
   * primary, with the primary as fallback source, so its snapshot can be filled from the primary's
   * schemas when its own copies are absent.
   */
  fun update(
    resourcesDir: File = resolveDefaultResourcesDir(),
    currentVersion: LightbuildVersion = LumeConstants.CURRENT_LIGHTBUILD_VERSION,
  ): Boolean {
    val updatedInPrimaryDir = updateSingleDirectory(resourcesDir = resourcesDir, currentVersion = currentVersion)
    val siblingResourcesDir = findSiblingResourcesDir(resourcesDir)
    // The sibling step is skipped when the path matches neither known layout or the sibling
    // directory does not exist.
    val updatedInSiblingDir = siblingResourcesDir?.takeIf { it.exists() && it.isDirectory }
      ?.let {
        updateSingleDirectory(
          resourcesDir = it,
          currentVersion = currentVersion,
          fallbackSourceDir = resourcesDir,
        )
      }
      ?: false

    return updatedInPrimaryDir || updatedInSiblingDir
  }

  /**
   * Detects the latest version in `previous-versions.txt` and, if needed, snapshots
   * `project.lightbuild.yaml.schema.json` and `lightbuild.yaml.schema.json`
   * into `<resourcesDir>/<latest-version>/`.
   */
  private fun updateSingleDirectory(
    resourcesDir: File,
    currentVersion: LightbuildVersion,
    fallbackSourceDir: File? = null,
  ): Boolean {
    // Without a list file there is nothing to snapshot, so this directory is left untouched.
    val previousVersionsFile = resourcesDir.resolve(PREVIOUS_VERSIONS_FILE_NAME)
    if (!previousVersionsFile.isFile) {
      return false
    }

    // Blank and unparseable lines are dropped and the greatest remaining version by
    // LightbuildVersion's ordering is chosen; if no line parses, the method returns false.
    val latestVersionInFile = previousVersionsFile
      .readLines()
      .map { it.trim() }
      .filter { it.isNotEmpty() }
      .mapNotNull(LightbuildVersion::tryParse)
      .maxOrNull()
      ?: return false

    // A listed version newer than currentVersion is not snapshotted; equal or older ones proceed.
    if (latestVersionInFile > currentVersion) {
      return false
    }

    val targetVersionDir = resourcesDir.resolve(latestVersionInFile.toString())
    // An existing folder is never overwritten, so a second run against the same list returns
    // false.
    if (targetVersionDir.exists()) {
      return false
    }

    targetVersionDir.mkdirs()
    copySchemaFile(
      schemaFileName = PROJECT_SCHEMA_FILE_NAME,
      resourcesDir = resourcesDir,
      targetVersionDir = targetVersionDir,
      fallbackSourceDir = fallbackSourceDir,
    )
    copySchemaFile(
      schemaFileName = MODULE_SCHEMA_FILE_NAME,
      resourcesDir = resourcesDir,
      targetVersionDir = targetVersionDir,
      fallbackSourceDir = fallbackSourceDir,
    )
    return true
  }

  /**
   * Source lookup order is this resources directory, then the fallback directory, then a classpath
   * resource of the same name; an error is thrown if all three miss. An existing target file is
   * overwritten.
   */
  private fun copySchemaFile(
    schemaFileName: String,
    resourcesDir: File,
    targetVersionDir: File,
    fallbackSourceDir: File?,
  ) {
    val targetSchemaFile = targetVersionDir.resolve(schemaFileName)
    val sourceSchemaFile = resourcesDir.resolve(schemaFileName).takeIf { it.isFile }
      ?: fallbackSourceDir?.resolve(schemaFileName)?.takeIf { it.isFile }
    if (sourceSchemaFile != null) {
      sourceSchemaFile.copyTo(targetSchemaFile, overwrite = true)
      return
    }

    // The classpath copy is streamed because the resource may sit inside a jar rather than on
    // disk.
    val schemaResource = PreviousVersionsSchemataUpdater::class.java
      .classLoader
      .getResourceAsStream(schemaFileName)
      ?: error("Could not find schema file '$schemaFileName' in ${resourcesDir.absolutePath} or classpath")
    schemaResource.use { input ->
      targetSchemaFile.outputStream().use { output ->
        input.copyTo(output)
      }
    }
  }

  /**
   * Maps a module's source resources directory to its build output resources directory and back.
   * Example: .../lightbuild-private-api/src/main/resources maps to
   * .../lightbuild-private-api/build/resources/main; any other path yields null.
   */
  private fun findSiblingResourcesDir(resourcesDir: File): File? {
    // Canonicalising resolves symlinks and dot segments before suffix matching; if it fails, the
    // absolute path is used instead.
    val canonicalResourcesDir = runCatching { resourcesDir.canonicalFile }.getOrElse { resourcesDir.absoluteFile }
    // Backslashes become slashes so the suffix checks also match Windows paths.
    val normalizedPath = canonicalResourcesDir.path.replace('\\', '/')

    return when {
      normalizedPath.endsWith("/lightbuild-private-api/src/main/resources") -> {
        // Going up from resources through main and src reaches the module directory.
        val moduleDir = canonicalResourcesDir.parentFile?.parentFile?.parentFile ?: return null
        File(moduleDir, "build/resources/main")
      }

      normalizedPath.endsWith("/lightbuild-private-api/build/resources/main") -> {
        val moduleDir = canonicalResourcesDir.parentFile?.parentFile?.parentFile ?: return null
        File(moduleDir, "src/main/resources")
      }

      else -> null
    }
  }

  /**
   * Collects candidate directories in priority order and returns the first existing one: paths
   * under BUILD_WORKSPACE_DIRECTORY, then paths under each ancestor of the working directory from
   * nearest upward, then the classpath location of previous-versions.txt.
   */
  fun resolveDefaultResourcesDir(): File {
    val candidates = mutableListOf<File>()

    // Bazel sets this variable under bazel run, where user.dir points into the runfiles tree
    // rather than the workspace.
    System.getenv("BUILD_WORKSPACE_DIRECTORY")?.let { workspaceDirPath ->
      val workspaceDir = File(workspaceDirPath)
      candidates += workspaceDir.resolve("tools/vendor/google/lume/lightbuild-private-api/src/main/resources")
      candidates += workspaceDir.resolve("lightbuild-private-api/src/main/resources")
      candidates += workspaceDir.resolve("src/main/resources")
    }

    // Walks from the working directory up to the filesystem root, so running from any subdirectory
    // of the checkout still finds the resources.
    var currentDir: File? = File(System.getProperty("user.dir")).absoluteFile
    while (currentDir != null) {
      candidates += currentDir.resolve("tools/vendor/google/lume/lightbuild-private-api/src/main/resources")
      candidates += currentDir.resolve("lightbuild-private-api/src/main/resources")
      if (currentDir.name == "lightbuild-private-api") {
        candidates += currentDir.resolve("src/main/resources")
      }
      currentDir = currentDir.parentFile
    }

    // Fall back to the directory holding previous-versions.txt on the classpath.
    val classLoaderResource = PreviousVersionsSchemataUpdater::class.java
      .classLoader
      .getResource(PREVIOUS_VERSIONS_FILE_NAME)
    // Only a file URL can become a File; a resource inside a jar adds no candidate.
    if (classLoaderResource != null && classLoaderResource.protocol == "file") {
      runCatching {
        val previousVersionsFile = File(classLoaderResource.toURI())
        val resourceDir = previousVersionsFile.parentFile
        if (resourceDir != null) {
          val normalizedResourceDir = resourceDir.path.replace('\\', '/')
          // When the classpath copy is build output, the matching source directory is added ahead
          // of the build directory, so it wins if it exists.
          if (normalizedResourceDir.endsWith("/lightbuild-private-api/build/resources/main")) {
            val moduleDir = resourceDir.parentFile?.parentFile?.parentFile
            if (moduleDir != null) {
              candidates += moduleDir.resolve("src/main/resources")
            }
          }

          candidates += resourceDir
        }
      }
    }

    // Existence is the only test; the chosen directory need not contain previous-versions.txt.
    return candidates.firstOrNull { it.exists() && it.isDirectory }
      ?: error("Could not resolve lightbuild-private-api resources directory.")
  }

  const val PREVIOUS_VERSIONS_FILE_NAME: String = "previous-versions.txt"
  const val PROJECT_SCHEMA_FILE_NAME: String = "project.lightbuild.yaml.schema.json"
  const val MODULE_SCHEMA_FILE_NAME: String = "lightbuild.yaml.schema.json"
}
