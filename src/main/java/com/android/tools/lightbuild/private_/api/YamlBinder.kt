/*
 * Turns parsed SnakeYaml node trees into typed config objects: module settings, project settings,
 * module lock data and version catalogs. Each parse method walks its tree by named keys, mostly
 * through DslValidationUtils.findNodeByPath, and casts each hit to the node kind it expects, so a
 * wrong kind is treated the same as a missing key. Problems go to the passed ProblemReporter, tied
 * to the file and a node-relative key path. After a report most methods go on with a default or
 * drop the entry; among the config parsers only parseLumeModuleConfig gives up and returns null.
 * The object holds no mutable state, so its methods can be called in any order.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.dsl.Dependency
import com.android.tools.lightbuild.internal.api.dsl.Dependency.CompileFlag
import com.android.tools.lightbuild.internal.api.dsl.Dependency.RuntimeFlag
import com.android.tools.lightbuild.internal.api.dsl.RepositoryCredentials
import com.android.tools.lightbuild.internal.api.dsl.RepositoryEntry
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.impl.dsl.BuildInfo
import com.android.tools.lightbuild.private_.api.impl.dsl.DslValidationUtils
import com.android.tools.lightbuild.private_.api.impl.dsl.JavaInfo
import com.android.tools.lightbuild.private_.api.impl.dsl.KotlinInfo
import com.android.tools.lightbuild.private_.api.impl.dsl.LightbuildVersionCatalogConfig
import com.android.tools.lightbuild.private_.api.impl.dsl.LightbuildVersionCatalogLibrary
import com.android.tools.lightbuild.private_.api.impl.dsl.LumeInfo
import com.android.tools.lightbuild.private_.api.impl.dsl.LumeModuleConfig
import com.android.tools.lightbuild.private_.api.impl.dsl.LumeProjectConfig
import com.android.tools.lightbuild.private_.api.impl.dsl.ProjectInfo
import com.android.tools.lightbuild.private_.api.impl.dsl.Repositories
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import java.io.File

/**
 * Handles explicit data mapping from YAML SnakeYaml AST nodes to strictly-typed Kotlin objects.
 */
object YamlBinder {
  private const val KSP_PROCESSOR = "kspProcessor"

  /**
   * Resolves a JSON-Pointer-style path against a node tree. For example "#/modules/0" drops the
   * "#", trims the leading slash and splits into ["modules", "0"]. The first segment is looked up
   * as a mapping key and the second as a sequence index. Returns null on a null root, a missing
   * key, a bad index or any step into a scalar.
   */
  fun findNodeByPath(root: Node?, path: String): Node? {
    if (root == null) return null

    // Clean path, ensuring handling of fragment identifiers (#) and leading slashes
    val cleanPath = path.removePrefix("#").let {
      // The empty path and "/" both name the root itself. The return leaves the whole function
      // from inside let, which works because let is inline. Segments undo ~1 before ~0, so "~01"
      // becomes "~1" rather than "/".
      when (it) {
        "", "/" -> return root
        else -> it.trimStart('/').split('/').map { segment ->
          // Decode escaped characters in JSON Pointers
          segment.replace("~1", "/").replace("~0", "~")
        }
      }
    }

    var current: Node? = root

    // A doubled slash such as "a//b" yields an empty segment, which matches only an empty mapping
    // key.
    for (part in cleanPath) {
      // Once a segment has missed, the rest of the path is skipped and null comes back.
      if (current == null) return null
      current = when (current) {
        is MappingNode -> {
          // With duplicate keys the first matching pair wins; keys that are not scalars never
          // match.
          val tuple = current.value.find {
            (it.keyNode as? ScalarNode)?.value == part
          }
          tuple?.valueNode
        }

        is SequenceNode -> {
          // A non-numeric segment gives null here. A number outside the list, such as "-1" or "5"
          // on a three-item sequence, also resolves to null instead of throwing.
          val index = part.toIntOrNull()
          if (index != null && index in current.value.indices) {
            current.value[index]
          } else {
            null
          }
        }

        else -> null
      }
    }
    return current
  }

  /**
   * Reads the module-level settings. A missing platform or type is reported and aborts with null;
   * platform is checked first, so a file lacking both gets one report. The Android library checks
   * and the Kotlin checks only report and never stop the config from being built. group and
   * version may stay null.
   */
  fun parseLumeModuleConfig(rootNode: Node, reporter: ProblemReporter, file: File): LumeModuleConfig? {
    val group = (DslValidationUtils.findNodeByPath(rootNode, "group") as? ScalarNode)?.value
    val version = (DslValidationUtils.findNodeByPath(rootNode, "version") as? ScalarNode)?.value
    val platform = (DslValidationUtils.findNodeByPath(rootNode, "platform") as? ScalarNode)?.value
    val type = (DslValidationUtils.findNodeByPath(rootNode, "type") as? ScalarNode)?.value

    if (platform == null) {
      DslValidationUtils.report(reporter, file, rootNode, "platform", "platform not provided. You must provide a platform, examples are 'android', 'jvm' depending on the plugins configured.")
      return null
    }

    if (type == null) {
      DslValidationUtils.report(reporter, file, rootNode, "type", "type not provided. You must provide a type, examples are 'application', 'library' depending on the plugins configured.")
      return null
    }


    // Only the android/library pair is checked. These keys are reported against the android node
    // but not removed, and parsing continues.
    if (platform == "android" && type == "library") {
      val androidNode = DslValidationUtils.findNodeByPath(rootNode, "android")
      if (androidNode != null) {
        if (DslValidationUtils.findNodeByPath(androidNode, "packaging") != null) {
          DslValidationUtils.report(reporter, file, androidNode, "packaging", "Android libraries do not support different packaging options")
        }
        if (DslValidationUtils.findNodeByPath(androidNode, "targetSdk") != null) {
          DslValidationUtils.report(reporter, file, androidNode, "targetSdk", "Android libraries do not support target sdk")
        }
      }
    }

    val kotlinNode = DslValidationUtils.findNodeByPath(rootNode, "kotlin")
    // A kotlin block yields a KotlinInfo holding just the version; jvmTarget is checked here but
    // not stored in the result.
    val kotlinInfo = kotlinNode?.let {
      val kotlinVer = (DslValidationUtils.findNodeByPath(it, "version") as? ScalarNode)?.value
      val jvmTarget = (DslValidationUtils.findNodeByPath(it, "jvmTarget") as? ScalarNode)?.value
      if (jvmTarget != null && jvmTarget !in listOf("1.6", "1.7", "1.8", "8", "11", "17", "21")) {
        DslValidationUtils.report(
          reporter,
          file,
          it,
          "jvmTarget",
          "Invalid JVM target: '$jvmTarget'. Expected '1.8', '11', '17', or '21'."
        )
      }
      // A version passes only if it is non-blank and starts with a digit: "2.0.0" passes, while
      // "v2.0" or "  " is reported. The value is kept either way.
      if (kotlinVer != null && (kotlinVer.isBlank() || !kotlinVer[0].isDigit())) {
        DslValidationUtils.report(
          reporter,
          file,
          it,
          "version",
          "Invalid Kotlin version: '$kotlinVer'. Expected a version string starting with a digit (e.g. '2.0.0')."
        )
      }
      KotlinInfo(
        version = kotlinVer,
      )
    }

    val optionalFeaturesNode = DslValidationUtils.findNodeByPath(rootNode, "optionalFeatures") as? SequenceNode
    // Non-scalar entries are dropped silently; a missing or non-sequence node gives an empty list.
    val optionalFeatures = optionalFeaturesNode?.value?.mapNotNull { (it as? ScalarNode)?.value } ?: emptyList()

    return LumeModuleConfig(
      group = group,
      version = version,
      platform = platform,
      type = type,
      kotlin = kotlinInfo,
      optionalFeatures = optionalFeatures,
    )
  }

  /**
   * Converts a string compile flag to the [Dependency.CompileFlag] enum.
   * - Unknown values report an error and default to [Dependency.CompileFlag.DEFAULT_VALUE].
   */
  fun parseCompileFlag(value: String, node: Node, reporter: ProblemReporter, file: File): Dependency.CompileFlag {
    // Matching ignores case: "PUBLIC" and "Public" both find the entry whose lowercaseName is
    // "public".
    val lower = value.lowercase()

    return CompileFlag.entries.find { it.lowercaseName == lower }
      ?: run {
        // An unknown value is reported against the node itself, with no key path. The default is
        // returned so parsing continues.
        val defaultFlagName = CompileFlag.DEFAULT_VALUE.toString().lowercase()
        DslValidationUtils.report(
          reporter,
          file,
          node,
          "Invalid compile flag: '$value'. Expected 'public', 'private', or 'off'. Value reverted to `$defaultFlagName`"
        )
        CompileFlag.DEFAULT_VALUE
      }
  }

  /**
   * Converts a string runtime flag to the [Dependency.RuntimeFlag] enum.
   * - Unknown values report an error and default to [Dependency.RuntimeFlag.DEFAULT_VALUE].
   */
  fun parseRuntimeFlag(value: String, node: Node, reporter: ProblemReporter, file: File): Dependency.RuntimeFlag {
    // Same case-insensitive lookup and fallback as parseCompileFlag, over the runtime entries.
    val lower = value.lowercase()
    return RuntimeFlag.entries.find { it.lowercaseName == lower }
      ?: run {
        val defaultFlagName = RuntimeFlag.DEFAULT_VALUE.toString().lowercase()
        DslValidationUtils.report(
          reporter,
          file,
          node,
          "Invalid runtime flag: '$value'. Expected 'public' or 'off'. Value reverted to `$defaultFlagName`"
        )
        RuntimeFlag.DEFAULT_VALUE
      }
  }

  /**
   * Reads the project file: project info, module list, repositories, lightbuild version and build
   * settings. Every problem is reported and parsing goes on, so a config comes back even after
   * reports, with absent blocks left null or empty.
   */
  fun parseLumeProjectConfig(rootNode: Node, reporter: ProblemReporter, file: File): LumeProjectConfig {
    val projectNode = DslValidationUtils.findNodeByPath(rootNode, "project")
    val project = parseProjectInfo(projectNode, reporter, file)
    val modulesNode = DslValidationUtils.findNodeByPath(rootNode, "modules") as? SequenceNode
    val modules = modulesNode?.value?.mapNotNull { (it as? ScalarNode)?.value } ?: emptyList()
    // Bad module paths are only reported and stay in the returned modules list. A path failing
    // isSafeModuleReference skips the reserved-name check, so it gets one report, not two.
    modules.forEachIndexed { index, modulePath ->
      if (!DslValidationUtils.isSafeModuleReference(modulePath)) {
        DslValidationUtils.report(reporter, file, rootNode, "modules/$index", "Invalid module path: $modulePath")
        return@forEachIndexed
      }

      if (LumePaths.usesReservedArtifactsDirName(modulePath)) {
        DslValidationUtils.report(
          reporter,
          file,
          rootNode,
          "modules/$index",
          "Invalid module path: $modulePath. " +
            "'_artifacts_' is reserved for build outputs and cannot be used in a module path"
        )
      }
    }

    // Three shapes are accepted: a sequence of plain URL strings, a sequence holding maven
    // mappings, or a single URL scalar. Any other node leaves the list empty.
    val repositoriesNode = DslValidationUtils.findNodeByPath(rootNode, "repositories")
    val repositoryEntries = mutableListOf<RepositoryEntry>()

    if (repositoriesNode is SequenceNode) {
      repositoriesNode.value.forEachIndexed { index, itemNode ->
        when (itemNode) {
          is ScalarNode -> {
            val url = itemNode.value
            if (url.startsWith("http") && !url.contains("://")) {
              DslValidationUtils.report(reporter, file, repositoriesNode, index.toString(), "Invalid repository URL: $url")
            }
            repositoryEntries += RepositoryEntry(url = url)
          }

          is MappingNode -> {
            // A mapping item without a maven mapping under it is skipped without a report.
            val mavenNode = itemNode.value.find {
              (it.keyNode as? ScalarNode)?.value == "maven"
            }?.valueNode as? MappingNode ?: return@forEachIndexed

            val nameNode = mavenNode.value.find {
              (it.keyNode as? ScalarNode)?.value == "name"
            }?.valueNode as? ScalarNode
            val urlNode = mavenNode.value.find {
              (it.keyNode as? ScalarNode)?.value == "url"
            }?.valueNode as? ScalarNode
            val credentialsNode = mavenNode.value.find {
              (it.keyNode as? ScalarNode)?.value == "credentials"
            }?.valueNode as? MappingNode

            // A missing url becomes an empty string rather than dropping the entry; name may stay
            // null.
            val url = urlNode?.value ?: ""
            val name = nameNode?.value

            if (url.startsWith("http") && !url.contains("://")) {
              DslValidationUtils.report(reporter, file, repositoriesNode, "$index/maven/url", "Invalid repository URL: $url")
            }

            // Credentials exist only when a credentials mapping is present. A missing username or
            // password inside it becomes an empty string.
            val credentials = credentialsNode?.let { credentialNodes ->
              val username = credentialNodes.value.find {
                (it.keyNode as? ScalarNode)?.value == "username"
              }?.valueNode as? ScalarNode

              val password = credentialNodes.value.find {
                (it.keyNode as? ScalarNode)?.value == "password"
              }?.valueNode as? ScalarNode

              RepositoryCredentials(username?.value ?: "", password?.value ?: "")
            }
            repositoryEntries += RepositoryEntry(url, name, credentials)
          }

          else -> {}
        }
      }
    } else if (repositoriesNode is ScalarNode) {
      val url = repositoriesNode.value
      if (url.startsWith("http") && !url.contains("://")) {
        // Here the report targets the scalar itself with no key path, since the whole repositories
        // value is the URL.
        DslValidationUtils.report(reporter, file, repositoriesNode, "Invalid repository URL: $url")
      }
      repositoryEntries += RepositoryEntry(url = url)
    }
    val repositories = Repositories(entries = repositoryEntries)

    val lightbuildNode = DslValidationUtils.findNodeByPath(rootNode, "lightbuild")
    // A present lightbuild node gives a LumeInfo whose version stays null when no scalar version
    // is found under it.
    val lightbuild = lightbuildNode?.let {
      val version = (DslValidationUtils.findNodeByPath(it, "version") as? ScalarNode)?.value
      LumeInfo(version = version)
    }

    val buildNode = DslValidationUtils.findNodeByPath(rootNode, "build")
    val build = buildNode?.let {
      val javaNode = DslValidationUtils.findNodeByPath(it, "java")
      val javaVersion = (DslValidationUtils.findNodeByPath(javaNode, "version") as? ScalarNode)?.value
      // JavaInfo exists whenever a java key is present, even without a version. The check below
      // reports a bad version but keeps the value.
      val javaInfo = javaNode?.let { JavaInfo(javaVersion) }
      // Both bare and 1.x forms are accepted, so "8" and "1.8" both pass while "9" is reported.
      if (javaVersion != null && javaVersion !in listOf(
          "6",
          "7",
          "8",
          "1.7",
          "1.8",
          "11",
          "17",
          "21"
        )
      ) {
        DslValidationUtils.report(
          reporter,
          file,
          javaNode,
          "version",
          "Invalid Java version: $javaVersion. Expected '8', '11', '17', or '21'."
        )
      }

      val kotlinNode = DslValidationUtils.findNodeByPath(it, "kotlin")
      // kotlin may be written as a bare version ("kotlin: 2.0.0") or as a mapping with a version
      // key. The mapping case uses this object's own findNodeByPath.
      val kotlinVersion = when (kotlinNode) {
        is ScalarNode -> kotlinNode.value
        is MappingNode -> (findNodeByPath(kotlinNode, "version") as? ScalarNode)?.value
        else -> null
      }
      if (kotlinVersion != null && (kotlinVersion.isBlank() || !kotlinVersion[0].isDigit())) {
        DslValidationUtils.report(
          reporter,
          file,
          it,
          "kotlin",
          "Invalid Kotlin version: '$kotlinVersion'. Expected a version string starting with a digit (e.g. '2.0.0')."
        )
      }

      // This jvmTarget sits directly under build and, unlike the module-level one, is stored in
      // BuildInfo.
      val jvmTarget = (DslValidationUtils.findNodeByPath(it, "jvmTarget") as? ScalarNode)?.value
      if (jvmTarget != null && jvmTarget !in listOf("1.6", "1.7", "1.8", "8", "11", "17", "21")) {
        DslValidationUtils.report(
          reporter,
          file,
          it,
          "jvmTarget",
          "Invalid JVM target: '$jvmTarget'. Expected '1.8', '11', '17', or '21'."
        )
      }

      // KotlinInfo is built only when a version string was found, so a kotlin mapping without a
      // version leaves kotlin null.
      val kotlinInfo = kotlinVersion?.let { version -> KotlinInfo(version) }

      BuildInfo(
        java = javaInfo,
        kotlin = kotlinInfo,
        jvmTarget = jvmTarget,
      )
    }
    return LumeProjectConfig(project, modules, repositories, lightbuild, build)
  }

  /**
   * A missing or non-scalar name becomes an empty string, which fails the blank check and is
   * reported. The ProjectInfo is returned anyway.
   */
  fun parseProjectInfo(node: Node?, reporter: ProblemReporter, file: File): ProjectInfo {
    val name = (DslValidationUtils.findNodeByPath(node, "name") as? ScalarNode)?.value ?: ""
    val config = ProjectInfo(name)
    if (name.isBlank()) {
      DslValidationUtils.report(reporter, file, node, "name", "Project name cannot be blank")
    }
    return config
  }

  /**
   * Reads a lock file into its dependency table and its per-source-set references. Nothing is
   * reported here: malformed entries are skipped or filled with defaults. A root that is not a
   * mapping yields an empty ModuleLock().
   */
  fun parseModuleLock(rootNode: Node, reporter: ProblemReporter?, file: File): ModuleLock {
    if (rootNode !is MappingNode) return ModuleLock()

    val sourceSetsNode = DslValidationUtils.findNodeByPath(rootNode, "sourceSets")
    val dependenciesNode = DslValidationUtils.findNodeByPath(rootNode, "dependencies")

    // 1. Parse dependencies definitions (resolution block)
    val dependencies = mutableListOf<DependencyDef>()
    if (dependenciesNode is SequenceNode) {
      dependenciesNode.value.forEach { depNode ->
        if (depNode is MappingNode) {
          // Only mapping entries become a DependencyDef. A missing id becomes an empty string and
          // missing versions stay null.
          val id = (DslValidationUtils.findNodeByPath(depNode, "id") as? ScalarNode)?.value ?: ""
          val requestedVersion =
            (DslValidationUtils.findNodeByPath(depNode, "requestedVersion") as? ScalarNode)?.value
          val resolvedVersion =
            (DslValidationUtils.findNodeByPath(depNode, "resolvedVersion") as? ScalarNode)?.value
          // toBoolean is true only for "true" in any case; "yes" or "1" give false, as does a
          // missing key.
          val isPlatform =
            (DslValidationUtils.findNodeByPath(depNode, "isPlatform") as? ScalarNode)?.value?.toBoolean() ?: false
          val isConstraintOnly =
            (DslValidationUtils.findNodeByPath(depNode, "isConstraintOnly") as? ScalarNode)?.value?.toBoolean()
              ?: false

          val transitiveDepsNode = DslValidationUtils.findNodeByPath(depNode, "transitiveDependencies") as? SequenceNode
          val transitiveDependencies =
            transitiveDepsNode?.value?.mapNotNull { (it as? ScalarNode)?.value } ?: emptyList()

          val artifactsNode = DslValidationUtils.findNodeByPath(depNode, "artifacts") as? MappingNode
          // Artifacts are keyed by the mapping key, the artifact type. A repeated key keeps the
          // later entry and non-mapping values are skipped. A missing url, sha256 or cachePath
          // becomes an empty string, while extracted stays null.
          val artifacts = mutableMapOf<String, LockArtifact>()
          if (artifactsNode != null) {
            artifactsNode.value.forEach { tuple ->
              val typeName = (tuple.keyNode as? ScalarNode)?.value ?: ""
              val artifactMapNode = tuple.valueNode
              if (artifactMapNode is MappingNode) {
                val url = (DslValidationUtils.findNodeByPath(artifactMapNode, "url") as? ScalarNode)?.value ?: ""
                val sha256 =
                  (DslValidationUtils.findNodeByPath(artifactMapNode, "sha256") as? ScalarNode)?.value ?: ""
                val cachePath =
                  (DslValidationUtils.findNodeByPath(artifactMapNode, "cachePath") as? ScalarNode)?.value ?: ""
                val extracted =
                  (DslValidationUtils.findNodeByPath(artifactMapNode, "extracted") as? ScalarNode)?.value
                artifacts[typeName] = LockArtifact(url, sha256, cachePath, extracted)
              }
            }
          }
          dependencies += DependencyDef(
            id,
            requestedVersion,
            resolvedVersion,
            artifacts,
            isPlatform,
            isConstraintOnly,
            transitiveDependencies,
          )
        }
      }
    }

    // 2. Parse source sets mapping (configurations)
    val sourceSets = mutableMapOf<String, List<DependencyRef>>()
    // Source sets come in two shapes: a mapping of scope name to reference list, or a sequence of
    // items with name and dependencies. In both, a repeated name keeps the last list and
    // references that parse to null are dropped.
    if (sourceSetsNode is MappingNode) {
      sourceSetsNode.value.forEach { tuple ->
        val scopeName = (tuple.keyNode as? ScalarNode)?.value ?: ""
        val depsNode = tuple.valueNode
        val deps = mutableListOf<DependencyRef>()

        // A scope whose value is not a sequence still gets an entry, with an empty list.
        if (depsNode is SequenceNode) {
          depsNode.value.forEach { depNode ->
            parseDependencyRef(depNode)?.let { deps.add(it) }
          }
        }
        sourceSets[scopeName] = deps
      }
    } else if (sourceSetsNode is SequenceNode) {
      sourceSetsNode.value.forEach { itemNode ->
        if (itemNode is MappingNode) {
          val name =
            (DslValidationUtils.findNodeByPath(itemNode, "name") as? ScalarNode)?.value ?: ""
          val depsNode =
            DslValidationUtils.findNodeByPath(itemNode, "dependencies") as? SequenceNode
          val deps = mutableListOf<DependencyRef>()
          depsNode?.value?.forEach { depNode ->
            parseDependencyRef(depNode)?.let { deps.add(it) }
          }
          sourceSets[name] = deps
        }
      }
    }

    return ModuleLock(sourceSets, dependencies)
  }


  /**
   * Parses one dependency reference in three forms. A scalar such as "com.example:lib" has a colon
   * and becomes an id, while "core" has none and becomes a module. A mapping whose first key is id
   * or module is read field by field. Otherwise its first key is the id or module and its value
   * holds the flags. Flags default to compile private and runtime public. Empty mappings and other
   * nodes give null.
   */
  fun parseDependencyRef(node: Node): DependencyRef? {
    if (node is ScalarNode) {
      val id = node.value
      return if (':' in id) DependencyRef(id = id) else DependencyRef(
        module = id
      )
    }
    if (node !is MappingNode || node.value.isEmpty()) return null

    val firstTuple = node.value.first()
    val firstKey = (firstTuple.keyNode as? ScalarNode)?.value ?: ""

    if (firstKey == "id" || firstKey == "module") {
      val actualId = (DslValidationUtils.findNodeByPath(node, "id") as? ScalarNode)?.value
      val actualModule = (DslValidationUtils.findNodeByPath(node, "module") as? ScalarNode)?.value
      val compileStr =
        (DslValidationUtils.findNodeByPath(node, "compile") as? ScalarNode)?.value ?: "private"
      val runtimeStr =
        (DslValidationUtils.findNodeByPath(node, "runtime") as? ScalarNode)?.value ?: "public"
      return DependencyRef(
        id = actualId,
        module = actualModule,
        compileFlag = parseLockCompileFlag(compileStr),
        runtimeFlag = parseLockRuntimeFlag(runtimeStr)
      )
    } else {
      // Only the first pair is read in this shorthand form; any further keys are ignored.
      val id = firstKey
      val flagsNode = firstTuple.valueNode
      val compileStr =
        (DslValidationUtils.findNodeByPath(flagsNode, "compile") as? ScalarNode)?.value
          ?: "private"
      val runtimeStr =
        (DslValidationUtils.findNodeByPath(flagsNode, "runtime") as? ScalarNode)?.value
          ?: "public"
      return if (':' in id) {
        DependencyRef(
          id = id,
          compileFlag = parseLockCompileFlag(compileStr),
          runtimeFlag = parseLockRuntimeFlag(runtimeStr)
        )
      } else {
        DependencyRef(
          module = id,
          compileFlag = parseLockCompileFlag(compileStr),
          runtimeFlag = parseLockRuntimeFlag(runtimeStr)
        )
      }
    }
  }

  /**
   * Unknown text maps to PRIVATE without a report, the same value used when compile is absent.
   * parseCompileFlag, by contrast, reports unknown text.
   */
  fun parseLockCompileFlag(value: String): LockCompileFlag {
    return when (value.lowercase()) {
      "public" -> LockCompileFlag.PUBLIC
      "private" -> LockCompileFlag.PRIVATE
      "off" -> LockCompileFlag.OFF
      else -> LockCompileFlag.PRIVATE
    }
  }

  /**
   * Unknown text maps to PUBLIC silently, matching the default used when runtime is absent.
   */
  fun parseLockRuntimeFlag(value: String): LockRuntimeFlag {
    return when (value.lowercase()) {
      "public" -> LockRuntimeFlag.PUBLIC
      "off" -> LockRuntimeFlag.OFF
      else -> LockRuntimeFlag.PUBLIC
    }
  }

  /**
   * Builds a version catalog from a versions list and a libraries mapping. A non-mapping root
   * gives an empty config. Invalid libraries are reported and left out, so one bad entry does not
   * stop the rest.
   */
  fun parseVersionCatalogConfig(
    rootNode: Node,
    reporter: ProblemReporter,
    file: File
  ): LightbuildVersionCatalogConfig {
    if (rootNode !is MappingNode)
      return LightbuildVersionCatalogConfig()

    val versionsNode = DslValidationUtils.findNodeByPath(rootNode, "versions")
    val versions = mutableMapOf<String, String>()
    // Versions are named by YAML anchors: an item written "&kotlin 2.0.0" stores kotlin mapped to
    // 2.0.0. Items without an anchor are ignored.
    if (versionsNode is SequenceNode) {
      versionsNode.value.forEach { n ->
        if (n is ScalarNode && n.anchor != null) {
          versions[n.anchor] = n.value
        }
      }
    }

    val librariesNode = DslValidationUtils.findNodeByPath(rootNode, "libraries")
    val libraries = mutableMapOf<String, LightbuildVersionCatalogLibrary>()
    if (librariesNode is MappingNode) {
      librariesNode.value.forEach { tuple ->
        val key = (tuple.keyNode as? ScalarNode)?.value ?: return@forEach
        val libNode = tuple.valueNode
        // Entries with non-scalar keys were skipped above; a non-mapping value falls through here
        // without a report.
        if (libNode is MappingNode) {
          val moduleName = (DslValidationUtils.findNodeByPath(libNode, "module") as? ScalarNode)?.value
          val groupName = (DslValidationUtils.findNodeByPath(libNode, "group") as? ScalarNode)?.value
          val nameName = (DslValidationUtils.findNodeByPath(libNode, "name") as? ScalarNode)?.value

          val versionNode = DslValidationUtils.findNodeByPath(libNode, "version") as? ScalarNode
          // The node's own text is used first; the anchor lookup into versions is consulted only
          // when that text is null.
          val version = versionNode?.value ?: versionNode?.anchor?.let { versions[it] }

          // module wins over group and name when both are given. "com.x:lib" splits into two
          // non-blank parts and is accepted. "com.x:lib:1.0" (three parts) and "com.x:" (blank
          // name) are reported and dropped.
          val resolvedLib = if (!moduleName.isNullOrBlank()) {
            val parts = moduleName.split(":")
            if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
              LightbuildVersionCatalogLibrary(moduleName, version)
            } else {
              DslValidationUtils.report(
                reporter,
                file,
                libNode,
                "module",
                "Invalid module format: '$moduleName'. Expected 'group:name'"
              )
              null
            }
          } else if (!groupName.isNullOrBlank() && !nameName.isNullOrBlank()) {
            LightbuildVersionCatalogLibrary(groupName, nameName, version)
          } else {
            DslValidationUtils.report(
              reporter,
              file,
              libNode,
              "module",
              "Either 'module' or both 'group' and 'name' must be provided."
            )
            null
          }
          if (resolvedLib != null) {
            libraries[key] = resolvedLib
          }
        }
      }
    }

    return LightbuildVersionCatalogConfig(versions, libraries)
  }
}
