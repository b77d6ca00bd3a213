/*
 * Turns the text of module, project, version-catalog and lockfile YAML files into config objects,
 * and turns lockfiles back into YAML text. Each parser composes a SnakeYAML node tree, converts it
 * with toAny into a raw map, optionally checks that map against a bundled JSON schema chosen by
 * version, then hands the node tree to YamlBinder for binding. Problems go to the ProblemReporter,
 * and the parser returns null, a default config or an empty result instead of throwing. The file
 * also finds module directories from the project file and merges the dependencies that extractors
 * read from a raw map, per source set.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.DependencyScope
import com.android.tools.lightbuild.internal.api.LightbuildVersion
import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.RawCatalogDependency
import com.android.tools.lightbuild.internal.api.RawDependency
import com.android.tools.lightbuild.internal.api.RawMavenDependency
import com.android.tools.lightbuild.internal.api.RawModuleDependency
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.dsl.Dependency
import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.internal.api.dsl.ProjectConfig
import com.android.tools.lightbuild.internal.api.dsl.VersionCatalogConfig
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.impl.dsl.DslValidationUtils
import com.android.tools.lightbuild.private_.api.impl.dsl.LightbuildVersionCatalogConfig
import com.android.tools.lightbuild.private_.api.impl.dsl.LumeModuleConfig
import com.android.tools.lightbuild.private_.api.impl.dsl.LumeProjectConfig
import com.android.tools.lightbuild.private_.api.impl.dsl.ProjectInfo
import com.networknt.schema.JsonSchemaFactory
import com.networknt.schema.SchemaValidatorsConfig
import com.networknt.schema.SpecVersion
import com.networknt.schema.ValidationMessage
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.jetbrains.annotations.TestOnly
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.error.MarkedYAMLException
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.representer.Representer

object YamlParser {
  /**
   * Used only to turn the raw map into a Jackson JsonNode, because the networknt schema validator
   * works on Jackson trees.
   */
  private val mapper = ObjectMapper()

  /**
   * Converts values built by SnakeYAML's load into kotlinx JsonElements, recursing into lists and
   * maps. Map keys are stringified. Any type not listed falls back to a string primitive of its
   * toString(), so the decoder sees text there.
   */
  fun Any?.toJsonElement(): JsonElement =
    when (this) {
      null -> JsonNull
      is Boolean -> JsonPrimitive(this)
      is Number -> JsonPrimitive(this)
      is String -> JsonPrimitive(this)
      is List<*> -> JsonArray(map { it.toJsonElement() })
      is Map<*, *> -> JsonObject(mapKeys { it.key.toString() }.mapValues { it.value.toJsonElement() })
      else -> JsonPrimitive(toString())
    }

  /**
   * Decodes YAML into a kotlinx-serializable type by way of an intermediate JsonElement, so the
   * Json decoder settings apply to the YAML input.
   */
  class SnakeYamlSerializer(private val ignoreUnknownKeys: Boolean) {
    private val jsonDecoder = Json {
      this.ignoreUnknownKeys = this@SnakeYamlSerializer.ignoreUnknownKeys
      // With coercion on, a null or unknown enum value for a non-nullable property that has a
      // default takes that default instead of failing.
      this.coerceInputValues = true
    }

    fun <T> decodeFromString(deserializer: KSerializer<T>, text: String): T {
      val yaml = createSnakeYaml()
      // load returns null for a document with no content, for example one holding only comments;
      // that case is turned into an exception rather than passed to the decoder.
      val obj = yaml.load<Any?>(text) ?: throw IllegalArgumentException("Empty or invalid YAML document")
      val jsonElement = obj.toJsonElement()
      return jsonDecoder.decodeFromJsonElement(deserializer, jsonElement)
    }
  }

  /**
   * Builds a new Yaml on every call, and no caller keeps one. SafeConstructor builds only standard
   * maps, lists and scalars. LumeYamlResolver decides the tags of plain scalars, which toAny later
   * switches on.
   */
  fun createSnakeYaml(): org.yaml.snakeyaml.Yaml {
    val loaderOptions = LoaderOptions()
    val dumperOptions = DumperOptions()
    val constructor = SafeConstructor(loaderOptions)
    val representer = Representer(DumperOptions())

    return Yaml(constructor, representer, dumperOptions, LoaderOptions(), LumeYamlResolver())
  }

  /**
   * Lenient decoder: keys that the target type does not declare are ignored.
   */
  val yaml = SnakeYamlSerializer(ignoreUnknownKeys = true)

  /**
   * Strict decoder: a key that the target type does not declare makes decoding fail.
   */
  val strictYaml = SnakeYamlSerializer(ignoreUnknownKeys = false)

  /**
   * A missing bundled resource means the distribution itself is broken, so this throws
   * IllegalStateException instead of reporting a user problem.
   */
  private fun getResourceOrInternalError(classLoader: ClassLoader, name: String): java.net.URL {
    return classLoader.getResource(name)
      ?: error("Internal error: broken Lightbuild distro: missing resource: $name")
  }

  /**
   * Picks the schema URL for the declared version. No version gives the bundled current schema. An
   * unparseable version, or one newer than CURRENT, is reported and gives null. An older version
   * maps to a directory named after a listed previous version. A null result always means a
   * problem was already reported.
   */
  private fun getSchemaResource(
    file: File,
    reporter: ProblemReporter,
    version: String?,
    resourceName: String
  ): java.net.URL? {
    val classLoader = YamlParser::class.java.classLoader

    if (version == null) {
      return getResourceOrInternalError(classLoader, resourceName)
    }

    val parsedVersion = LightbuildVersion.tryParse(version)
    if (parsedVersion == null) {
      reporter.report(
        "InvalidConfiguration",
        Severity.ERROR,
        "Invalid Lightbuild version: $version",
        location = ProblemLocation(file)
      )
      return null
    }

    if (parsedVersion == LightbuildVersion.CURRENT) {
      return getResourceOrInternalError(classLoader, resourceName)
    }

    if (parsedVersion > LightbuildVersion.CURRENT) {
      reporter.report(
        "InvalidConfiguration",
        Severity.ERROR,
        "Unsupported Lightbuild version (too new): $version",
        location = ProblemLocation(file)
      )
      return null
    }

    if (parsedVersion >= LightbuildVersion.CURRENT) return null

    // previous-versions.txt lists one version per line; lines that do not parse are dropped by
    // mapNotNull.
    val previousVersionsUrl = getResourceOrInternalError(classLoader, "previous-versions.txt")
    val previousVersionsStream =
      runCatching { previousVersionsUrl.openStream() }.getOrNull()
        ?: error("Internal error: failed to open stream for resource: previous-versions.txt")
    val previousVersions =
      previousVersionsStream.reader().readLines().mapNotNull { LightbuildVersion.tryParse(it) }

    // lastOrNull takes the final match in file order. If the file lists A, B, C oldest first and
    // the request lies between B and C, B is chosen, and the schema is read from
    // "B/<resourceName>".
    val compatibleVersion = previousVersions.lastOrNull { it <= parsedVersion }

    // No listed version is at or below the request, so it is older than every schema kept.
    if (compatibleVersion == null) {
      reporter.report(
        "InvalidConfiguration",
        Severity.ERROR,
        "Unsupported Lightbuild version (too old): $version",
        location = ProblemLocation(file)
      )
      return null
    }

    return getResourceOrInternalError(classLoader, "$compatibleVersion/$resourceName")
  }

  private fun getSchemaResourceAsStream(
    file: File,
    reporter: ProblemReporter,
    version: String?,
    resourceName: String
  ): java.io.InputStream? {
    // A null here passes on the reported version problem, so callers stop without adding another
    // report.
    val url = getSchemaResource(file, reporter, version, resourceName) ?: return null
    return url.openStream() ?: error("Internal error: failed to open stream for resource: $url")
  }

  /**
   * Parses without schema validation; null means a problem was reported, except the case noted in
   * the text overload.
   */
  fun parseModule(file: File, reporter: ProblemReporter): Pair<ModuleConfig, Map<String, Any>>? =
    parseModule(file, reporter, validateSchema = false, lightbuildVersion = null)

  /**
   * Validates against the current bundled schema, because no version is passed.
   */
  @TestOnly
  fun parseAndValidateModule(file: File, reporter: ProblemReporter): Pair<ModuleConfig, Map<String, Any>>? =
    parseModule(file, reporter, validateSchema = true, lightbuildVersion = null)

  /**
   * Validates against the schema chosen for lightbuildVersion; null uses the current one.
   */
  fun parseAndValidateModule(
    file: File,
    reporter: ProblemReporter,
    lightbuildVersion: String?
  ): Pair<ModuleConfig, Map<String, Any>>? =
    parseModule(file, reporter, validateSchema = true, lightbuildVersion = lightbuildVersion)

  /**
   * A missing file is reported as a configuration error and yields null before any reading.
   */
  private fun parseModule(
    file: File,
    reporter: ProblemReporter,
    validateSchema: Boolean,
    lightbuildVersion: String?
  ): Pair<ModuleConfig, Map<String, Any>>? {
    if (!file.exists()) {
      reporter.report(
        "InvalidConfiguration",
        Severity.ERROR,
        "Module build file not found: ${file.absolutePath}",
        location = ProblemLocation(file)
      )
      return null
    }
    return parseModule(file.readText(), file, reporter, validateSchema, lightbuildVersion)
  }

  fun parseModule(text: String, file: File, reporter: ProblemReporter): Pair<ModuleConfig, Map<String, Any>>? =
    parseModule(text, file, reporter, validateSchema = false, lightbuildVersion = null)

  @TestOnly
  fun parseAndValidateModule(text: String, file: File, reporter: ProblemReporter): Pair<ModuleConfig, Map<String, Any>>? =
    parseModule(text, file, reporter, validateSchema = true, lightbuildVersion = null)

  fun parseAndValidateModule(
    text: String,
    file: File,
    reporter: ProblemReporter,
    lightbuildVersion: String?
  ): Pair<ModuleConfig, Map<String, Any>>? =
    parseModule(text, file, reporter, validateSchema = true, lightbuildVersion = lightbuildVersion)

  /**
   * Pipeline: blank check, compose, raw map, optional schema check, then binding. A schema failure
   * stops before binding, so the binder only sees documents that passed when validation is on.
   */
  private fun parseModule(
    text: String,
    file: File,
    reporter: ProblemReporter,
    validateSchema: Boolean,
    lightbuildVersion: String?
  ): Pair<ModuleConfig, Map<String, Any>>? {
    // Whitespace-only text counts as empty and is reported, since compose would give no root node.
    if (text.isBlank()) {
      reporter.report(
        "InvalidConfiguration",
        Severity.ERROR,
        "Module build file is empty: ${file.absolutePath}",
        location = ProblemLocation(file)
      )
      return null
    }
    val rootNode =
      try {
        // A comment-only document is not blank but composes to null; that path returns null
        // without a report.
        createSnakeYaml().compose(text.reader())
      } catch (e: Exception) {
        reportError(reporter, file, e)
        return null
      } ?: return null

    val rawMap =
      try {
        // A root that is a list or scalar gives an empty raw map, as does any conversion failure.
        // The document still goes on to validation and binding.
        @Suppress("UNCHECKED_CAST") (rootNode.toAny() as? Map<String, Any>) ?: emptyMap()
      } catch (e: Exception) {
        emptyMap()
      }

    // Validation runs on the raw map, not the node tree; the node tree is used only to place error
    // locations.
    if (validateSchema && !validateModule(rootNode, rawMap, file, text, reporter, lightbuildVersion)) {
      return null
    }

    val config =
      try {
        // The binder may report its own problems and return null; an exception is reported here,
        // at the root node if the exception carries no position.
        parseLumeModuleConfig(rootNode, reporter, file)
      } catch (e: Exception) {
        reportError(reporter, file, e, "Failed to decode module config: ", rootNode)
        return null
      }

    // A null config gets one summary error on top of the binder's detailed reports.
    if (config == null) {
      reporter.report(
        "IdeModelError",
        Severity.ERROR,
        "Failed to load module configuration, see previous messages for details.",
        location = ProblemLocation(file)
      )
      return null
    }

    // The caller gets the bound config and the untyped map, which extractAllDependencies can read
    // later.
    return Pair(config, rawMap)
  }

  @TestOnly
  fun validateModule(node: Node, file: File, text: String, reporter: ProblemReporter): Boolean {
    val rawMap =
      try {
        @Suppress("UNCHECKED_CAST") (node.toAny() as? Map<String, Any>) ?: emptyMap()
      } catch (e: Exception) {
        emptyMap()
      }

    return validateModule(node, rawMap, file, text, reporter, null)
  }

  /**
   * Returns false on schema errors and also when no schema could be chosen for the version; in
   * both cases the problems are already reported.
   */
  private fun validateModule(
    rootNode: Node,
    rawMap: Map<String, Any>,
    file: File,
    text: String,
    reporter: ProblemReporter,
    lightbuildVersion: String?
  ): Boolean {
    // use closes the schema stream. The block's value is Unit, never null, so the elvis below
    // fires only when no stream was opened.
    getSchemaResourceAsStream(file, reporter, lightbuildVersion, "lightbuild.yaml.schema.json")?.use { schemaStream ->
      val jsonNode = mapper.valueToTree<JsonNode>(rawMap)
      val factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7)
      // Lets a schema attach its own message to a rule through an "errorMessage" keyword.
      val config = SchemaValidatorsConfig.builder().errorMessageKeyword("errorMessage").build()
      val schema = factory.getSchema(schemaStream, config)
      val errors = schema.validate(jsonNode)

      if (errors.isNotEmpty()) {
        reportSchemaErrors(errors, rootNode, file, text, reporter)
        return false
      }
    }
        ?: return false

    return true
  }

  /**
   * Reports each validation message at the YAML position of the value it concerns. findNodeByPath
   * resolves the instance location against the node tree, and the 0-based SnakeYAML marks become
   * 1-based line and column.
   */
  private fun reportSchemaErrors(
    errors: Set<ValidationMessage>,
    rootNode: Node,
    file: File,
    text: String,
    reporter: ProblemReporter
  ) {
    for (error in errors) {
      val path = error.instanceLocation.toString()
      // A path that does not resolve falls back to the document root, so every message still gets
      // a position.
      val node = findNodeByPath(rootNode, path) ?: rootNode

      var message = error.message
      // Strips the root-location prefix the validator puts on messages.
      if (message.startsWith("$: ")) {
        message = message.substring(3)
      }

      // A missing root property is reported at the end of the file.
      val isRootProperty =
        path == "" ||
          path == "#" ||
          path == "/" ||
          path == "$" ||
          (path.startsWith("/") && !path.substring(1).contains('/')) ||
          (path.startsWith("$.") && !path.substring(2).contains('.'))

      val location =
        if (
          isRootProperty &&
            (message.contains("required") || message.contains("missing") || message.contains("not found"))
        ) {
          // Use the end of the file
          val lines = text.lines()
          ProblemLocation(file, lines.size, (lines.lastOrNull()?.length ?: 0) + 1)
        } else {
          ProblemLocation(file, node.startMark.line + 1, node.startMark.column + 1)
        }

      reporter.report("IdeModelError", Severity.ERROR, message, location = location)
    }
  }

  /**
   * Never returns null: every failure still yields a config, a default one with ProjectInfo("")
   * when parsing fails.
   */
  fun parseProject(file: File, reporter: ProblemReporter): Pair<ProjectConfig, Map<String, Any>> =
    parseProject(file, reporter, validateSchema = false)

  fun parseAndValidateProject(file: File, reporter: ProblemReporter): Pair<ProjectConfig, Map<String, Any>> =
    parseProject(file, reporter, validateSchema = true)

  /**
   * A missing file is reported and yields the default config with an empty raw map.
   */
  private fun parseProject(
    file: File,
    reporter: ProblemReporter,
    validateSchema: Boolean
  ): Pair<ProjectConfig, Map<String, Any>> {
    val defaultConfig = LumeProjectConfig(ProjectInfo(""))
    if (!file.exists()) {
      reporter.report(
        "InvalidConfiguration",
        Severity.ERROR,
        "Project configuration file not found: ${file.absolutePath}",
        location = ProblemLocation(file)
      )
      return Pair(defaultConfig, emptyMap())
    }
    return parseProject(file.readText(), file, reporter, validateSchema)
  }

  fun parseProject(text: String, file: File, reporter: ProblemReporter): Pair<ProjectConfig, Map<String, Any>> =
    parseProject(text, file, reporter, validateSchema = false)

  fun parseAndValidateProject(text: String, file: File, reporter: ProblemReporter): Pair<ProjectConfig, Map<String, Any>> =
    parseProject(text, file, reporter, validateSchema = true)

  /**
   * Same pipeline as parseModule, but each failure returns the default config. Schema failures
   * keep the raw map the caller gets.
   */
  private fun parseProject(
    text: String,
    file: File,
    reporter: ProblemReporter,
    validateSchema: Boolean
  ): Pair<ProjectConfig, Map<String, Any>> {
    val defaultConfig = LumeProjectConfig(ProjectInfo(""))
    if (text.isBlank()) {
      reporter.report(
        "InvalidConfiguration",
        Severity.ERROR,
        "Project configuration file is empty: ${file.absolutePath}",
        location = ProblemLocation(file)
      )
      return Pair(defaultConfig, emptyMap())
    }
    val rootNode =
      try {
        createSnakeYaml().compose(text.reader())
      } catch (e: Exception) {
        reportError(reporter, file, e)
        return Pair(defaultConfig, emptyMap())
      } ?: return Pair(defaultConfig, emptyMap())

    val rawMap =
      try {
        @Suppress("UNCHECKED_CAST") (rootNode.toAny() as? Map<String, Any>) ?: emptyMap()
      } catch (e: Exception) {
        emptyMap()
      }

    // The version is read from the raw map before validation, since it decides which schema to
    // load.
    val lightbuildConfig = rawMap["lightbuild"] as? Map<*, *>
    // Only a string counts. If toAny made an unquoted version into a number, it is treated as
    // absent and the current schema is used.
    val version = lightbuildConfig?.get("version") as? String

    if (validateSchema) {
      getSchemaResourceAsStream(file, reporter, version, "project.lightbuild.yaml.schema.json")?.use { schemaStream ->
        val jsonNode = mapper.valueToTree<JsonNode>(rawMap)
        val factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7)
        val config = SchemaValidatorsConfig.builder().errorMessageKeyword("errorMessage").build()
        val schema = factory.getSchema(schemaStream, config)
        val errors = schema.validate(jsonNode)

        if (errors.isNotEmpty()) {
          reportSchemaErrors(errors, rootNode, file, text, reporter)
          // On schema errors the raw map is still returned, with the default config instead of a
          // bound one.
          return Pair(defaultConfig, rawMap)
        }
      }
          ?: return Pair(defaultConfig, rawMap)
    }

    val config =
      try {
        parseLumeProjectConfig(rootNode, reporter, file)
      } catch (e: Exception) {
        reportError(reporter, file, e, "Failed to decode project config: ", rootNode)
        // Binding failures are reported and replaced by the default config rather than stopping
        // the caller.
        defaultConfig
      }

    return Pair(config, rawMap)
  }

  /**
   * A missing catalog file is not an error: an empty catalog is returned with no report, and an
   * existing file is always schema-checked.
   */
  fun parseVersionCatalog(file: File, reporter: ProblemReporter): VersionCatalogConfig {
    if (!file.exists()) return LightbuildVersionCatalogConfig()

    return parseAndValidateVersionCatalog(file.readText(), file, reporter, validateSchema = true)
  }

  /**
   * Always uses the current catalog schema, because the version passed is null. Blank text, a
   * comment-only document, schema errors and binding failures all return an empty catalog. Every
   * case except blank text and a comment-only document is reported.
   */
  fun parseAndValidateVersionCatalog(
    text: String,
    file: File,
    reporter: ProblemReporter,
    validateSchema: Boolean = true
  ): VersionCatalogConfig {
    if (text.isBlank()) return LightbuildVersionCatalogConfig()

    val rootNode =
      try {
        createSnakeYaml().compose(text.reader())
      } catch (e: Exception) {
        reportError(reporter, file, e)
        return LightbuildVersionCatalogConfig()
      } ?: return LightbuildVersionCatalogConfig()

    val rawMap =
      try {
        @Suppress("UNCHECKED_CAST") (rootNode.toAny() as? Map<String, Any>) ?: emptyMap()
      } catch (e: Exception) {
        emptyMap()
      }

    if (validateSchema) {
      getSchemaResourceAsStream(file, reporter, null, "libs.lightbuild.yaml.schema.json")?.use { schemaStream ->
        val jsonNode = mapper.valueToTree<JsonNode>(rawMap)
        val factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7)
        val config = SchemaValidatorsConfig.builder().errorMessageKeyword("errorMessage").build()
        val schema = factory.getSchema(schemaStream, config)
        val errors = schema.validate(jsonNode)

        if (errors.isNotEmpty()) {
          reportSchemaErrors(errors, rootNode, file, text, reporter)
          return LightbuildVersionCatalogConfig()
        }
      }
          ?: return LightbuildVersionCatalogConfig()
    }

    return try {
      YamlBinder.parseVersionCatalogConfig(rootNode, reporter, file)
    } catch (e: Exception) {
      reportError(reporter, file, e, "Failed to decode version catalog config: ", rootNode)
      LightbuildVersionCatalogConfig()
    }
  }

  /**
   * Loads any YAML file as a plain map with no reporting. A missing or blank file, a non-map root
   * or any parse failure gives an empty map. Values here come from load, not toAny, so nulls stay
   * null and scalars keep SafeConstructor's types.
   */
  fun parseGeneric(file: File): Map<String, Any> {
    if (!file.exists()) return emptyMap()
    val text = file.readText()
    if (text.isBlank()) {
      return emptyMap()
    }
    return try {
      @Suppress("UNCHECKED_CAST") (createSnakeYaml().load<Any?>(text) as? Map<String, Any>) ?: emptyMap()
    } catch (e: Exception) {
      emptyMap()
    }
  }

  /**
   * Missing or blank lockfiles give null without a report. Parse or binding failures give null and
   * a warning only when a reporter is passed.
   */
  fun parseLockfile(file: File, reporter: ProblemReporter? = null): ModuleLock? {
    if (!file.exists()) return null
    val text = file.readText()
    if (text.isBlank()) return null

    return try {
      val rootNode = createSnakeYaml().compose(text.reader())
      if (rootNode != null) parseModuleLock(rootNode, reporter, file) else null
    } catch (e: Exception) {
      reporter?.report(
        "LockfileError",
        Severity.WARNING,
        "Failed to parse resolved.deps: ${e.message}",
        cause = e,
        location = ProblemLocation(file)
      )
      null
    }
  }

  /**
   * Writes the lock as a header followed by block-style YAML. Fields at their default are omitted
   * so the file stays short, and the two top-level keys are always written.
   */
  fun serializeLockfile(lock: ModuleLock): String {
    // An empty lock is written by hand with flow-style empty collections, so the text has both
    // keys instead of an empty dump.
    if (lock.sourceSets.isEmpty() && lock.dependencies.isEmpty()) {
      return LOCKFILE_HEADER.trim() +
        "\nsourceSets: {}\ndependencies: []\n"
    }

    val options =
      DumperOptions().apply {
        defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        defaultScalarStyle = DumperOptions.ScalarStyle.PLAIN
        isPrettyFlow = true
      }

    val yaml = Yaml(options)

    val map = mutableMapOf<String, Any>()
    map["sourceSets"] =
      lock.sourceSets.mapValues { (_, deps) ->
        deps.map { dep ->
          val id = dep.id ?: dep.module ?: ""
          // The default pair (compile PRIVATE, runtime PUBLIC) is written as a bare id string. Any
          // other pair becomes a one-key map from the id to only the flags that differ. For
          // example, compile PUBLIC with runtime PUBLIC gives {id: {compile:
          // <compileFlag.toString()>}}.
          if (dep.compileFlag == LockCompileFlag.PRIVATE && dep.runtimeFlag == LockRuntimeFlag.PUBLIC) {
            id
          } else {
            val flags = mutableMapOf<String, String>()
            if (dep.compileFlag != LockCompileFlag.PRIVATE) {
              flags["compile"] = dep.compileFlag.toString()
            }
            if (dep.runtimeFlag != LockRuntimeFlag.PUBLIC) {
              flags["runtime"] = dep.runtimeFlag.toString()
            }
            mapOf(id to flags)
          }
        }
      }

    val depsList =
      lock.dependencies.map { dep ->
        val dMap = mutableMapOf<String, Any?>()
        dMap["id"] = dep.id
        if (dep.requestedVersion != null) dMap["requestedVersion"] = dep.requestedVersion
        if (dep.resolvedVersion != null) dMap["resolvedVersion"] = dep.resolvedVersion
        if (dep.artifacts.isNotEmpty()) {
          dMap["artifacts"] =
            dep.artifacts.mapValues { (_, art) ->
              mutableMapOf<String, Any?>(
                  "url" to art.url,
                  "sha256" to art.sha256,
                  "cachePath" to art.cachePath
                ).apply { if (art.extracted != null) put("extracted", art.extracted) }
            }
        }
        if (dep.isPlatform) dMap["isPlatform"] = true
        if (dep.isConstraintOnly) dMap["isConstraintOnly"] = true
        if (dep.transitiveDependencies.isNotEmpty())
          dMap["transitiveDependencies"] = dep.transitiveDependencies
        dMap
      }

    // Both branches set the key, so "dependencies" always appears, as an empty list when there is
    // nothing to list.
    if (depsList.isNotEmpty()) {
      map["dependencies"] = depsList
    } else {
      map["dependencies"] = emptyList<Map<String, Any?>>()
    }

    val content = yaml.dump(map)
    // The header is trimmed and joined with exactly one newline, so its own trailing whitespace
    // does not shift the dump.
    return LOCKFILE_HEADER.trim() +
      "\n" + content
  }

  /**
   * Needs project.lightbuild.yaml in projectDir. Each module path it lists is resolved against
   * projectDir, and the directory is kept only if it holds lightbuild.yaml. Missing directories or
   * files are reported at the project file and skipped, not thrown. Without a project file the
   * result is empty, and only a stray root lightbuild.yaml is reported.
   */
  fun discoverModuleDirs(projectDir: File, reporter: ProblemReporter): List<File> {
    val moduleDirs = mutableListOf<File>()
    val projectConfigFile = File(projectDir, "project.lightbuild.yaml")
    val rootModuleFile = File(projectDir, "lightbuild.yaml")

    if (projectConfigFile.exists()) {
      // A root module file next to the project file is reported, but discovery still goes on with
      // the listed modules.
      if (rootModuleFile.exists()) {
        reporter.report(
          "InvalidConfiguration",
          Severity.ERROR,
          "Top-level module file 'lightbuild.yaml' is not allowed in the project root directory alongside 'project.lightbuild.yaml'.",
          location = ProblemLocation(rootModuleFile)
        )
      }

      // Parsed without schema validation. A failed parse yields the default config, whose module
      // list comes from ProjectInfo("").
      val (projectConfig, _) = parseProject(projectConfigFile, reporter)
      for (modPath in projectConfig.modules) {
        // Relative path from project root -> file dir in project root
        val moduleDir = File(projectDir, LumePaths.toFileSystemPath(modPath))
        if (moduleDir.exists()) {
          val moduleFile = File(moduleDir, "lightbuild.yaml")
          if (moduleFile.exists()) {
            moduleDirs.add(moduleDir)
          } else {
            reporter.report(
              "InvalidConfiguration",
              Severity.ERROR,
              "Module build file not found: ${moduleFile.absolutePath}",
              location = ProblemLocation(projectConfigFile)
            )
          }
        } else {
          reporter.report(
            "InvalidConfiguration",
            Severity.ERROR,
            "Module directory not present: ${moduleDir.absolutePath}",
            location = ProblemLocation(projectConfigFile)
          )
        }
      }
    } else {
      if (rootModuleFile.exists()) {
        reporter.report(
          "InvalidConfiguration",
          Severity.ERROR,
          "Top-level module file 'lightbuild.yaml' found, but 'project.lightbuild.yaml' is missing. All Lightbuild projects must have a 'project.lightbuild.yaml' in the root directory.",
          location = ProblemLocation(rootModuleFile)
        )
      }
    }
    // Two module entries that resolve to the same path are kept once, in first-seen order.
    return moduleDirs.distinct()
  }

  fun findNodeByPath(
    root: Node?,
    path: String
  ): Node? = DslValidationUtils.findNodeByPath(root, path)

  /**
   * Converts a composed node tree into plain Kotlin values by scalar tag. Int and float values
   * that do not parse stay strings: "3000000000" overflows Int, and "0x1F" is not read by
   * toIntOrNull. Null becomes "", so the result never holds null. Keys that are not scalars become
   * "", and when keys repeat, associate keeps the last value.
   */
  fun Node.toAny(): Any {
    return when (this) {
      is ScalarNode -> {
        when (tag) {
          Tag.BOOL -> value.toBoolean()

          Tag.INT -> value.toIntOrNull() ?: value

          Tag.FLOAT -> value.toDoubleOrNull() ?: value

          Tag.NULL -> ""

          else -> value
        }
      }
      is SequenceNode -> value.map { it.toAny() }

      is MappingNode -> {
        value.associate { tuple ->
          val key = (tuple.keyNode as? ScalarNode)?.value ?: ""
          val value = tuple.valueNode.toAny()
          key to value
        }
      }

      else -> ""
    }
  }

  /**
   * Reports an exception with the best position createLocation can find; the prefix tells which
   * stage failed.
   */
  internal fun reportError(
    reporter: ProblemReporter,
    file: File,
    e: Exception,
    messagePrefix: String = "YAML error: ",
    fallbackNode: Node? = null
  ) {
    val location = createLocation(e, file, fallbackNode)
    reporter.report("IdeModelError", Severity.ERROR, "$messagePrefix${e.message}", cause = e, location = location)
  }

  /**
   * Chooses a location in order: the marked position of a SnakeYAML error, made 1-based; else a
   * "line N, column M" found in the message, used as is; else the fallback node's start; else the
   * file alone.
   */
  fun createLocation(
    e: Exception,
    file: File,
    fallbackNode: Node? = null
  ): ProblemLocation {
    return if (e is MarkedYAMLException) {
      ProblemLocation(file, e.problemMark.line + 1, e.problemMark.column + 1)
    } else {
      val message = e.message ?: ""
      val match = Regex("""line (\d+), column (\d+)""").find(message)
      if (match != null) {
        val line = match.groupValues[1].toInt()
        val col = match.groupValues[2].toInt()
        ProblemLocation(file, line, col)
      } else if (fallbackNode != null) {
        ProblemLocation(file, fallbackNode.startMark.line + 1, fallbackNode.startMark.column + 1)
      } else {
        ProblemLocation(file)
      }
    }
  }

  /**
   * The functions from here to parseLockRuntimeFlag pass straight through to YamlBinder with the
   * same arguments.
   */
  fun parseLumeModuleConfig(rootNode: Node, reporter: ProblemReporter, file: File): LumeModuleConfig? =
    YamlBinder.parseLumeModuleConfig(rootNode, reporter, file)

  fun parseCompileFlag(value: String, node: Node, reporter: ProblemReporter, file: File): Dependency.CompileFlag =
    YamlBinder.parseCompileFlag(value, node, reporter, file)

  fun parseRuntimeFlag(value: String, node: Node, reporter: ProblemReporter, file: File): Dependency.RuntimeFlag =
    YamlBinder.parseRuntimeFlag(value, node, reporter, file)

  fun parseLumeProjectConfig(rootNode: Node, reporter: ProblemReporter, file: File): LumeProjectConfig =
    YamlBinder.parseLumeProjectConfig(rootNode, reporter, file)

  fun parseProjectInfo(node: Node?, reporter: ProblemReporter, file: File): ProjectInfo =
    YamlBinder.parseProjectInfo(node, reporter, file)

  fun parseModuleLock(rootNode: Node, reporter: ProblemReporter?, file: File): ModuleLock =
    YamlBinder.parseModuleLock(rootNode, reporter, file)

  fun parseDependencyRef(node: Node): DependencyRef? =
    YamlBinder.parseDependencyRef(node)

  fun parseLockCompileFlag(value: String): LockCompileFlag =
    YamlBinder.parseLockCompileFlag(value)

  fun parseLockRuntimeFlag(value: String): LockRuntimeFlag =
    YamlBinder.parseLockRuntimeFlag(value)

  /**
   * Key for the main source set in getExternalDependenciesForSourceSets. It is always put in that
   * result, even when the input has no entry for it.
   */
  private val mainSourceSet = SourceSet(
    name = "main",
  )


  /**
   * Runs each extractor over the raw map, builds a SourceSet for each source-set name with its
   * tested source set, and merges every dependency into that set's list. Later extractors merge
   * into the lists earlier ones filled. With no extractors the result is empty.
   */
  fun extractAllDependencies(
    rawMap: Map<String, Any>,
    extractors: List<DependencyExtractor> = emptyList(),
    versionCatalog: VersionCatalogConfig? = null,
  ): Map<SourceSet, List<RawDependency>> {
    val allDeps = mutableMapOf<SourceSet, MutableList<RawDependency>>()

    for (extractor in extractors) {
      val extracted = extractor.extractDependencies(rawMap)
      extracted.dependencies.forEach { (sourceSetName, deps) ->
        val sourceSet = SourceSet(
          name = sourceSetName,
          testedSourceSetName = extracted.mapSourceSetToTestedSourceSet[sourceSetName],
        )
        deps.forEach { dep ->
          addDependency(versionCatalog, allDeps, sourceSet, dep)
        }
      }
    }

    return allDeps.mapValues { it.value.toList() }
  }

  /**
   * Catalog references become Maven dependencies through the catalog's coordinate string. A
   * missing catalog, or an id the catalog lacks, throws IllegalStateException instead of
   * reporting. Within one source set, ids are kept unique.
   */
  private fun addDependency(
    versionCatalog: VersionCatalogConfig?,
    allDeps: MutableMap<SourceSet, MutableList<RawDependency>>,
    sourceSet: SourceSet,
    dep: RawDependency,
  ) {
    val resolvedDep: RawDependency = when (dep) {
      is RawCatalogDependency -> {
        val catalog = versionCatalog
          ?: error("Attempted to resolve a catalog dependency (${dep.id}), but the version catalog was not provided.")
        val lib = catalog.libraries[dep.id]
          ?: error("Attempted to resolve a catalog dependency (${dep.id}), but the version catalog does not contain the dependency requested.")
        RawMavenDependency(lib.coordinateString, dep.scope)
      }

      else -> dep
    }

    allDeps.getOrPut(sourceSet) { mutableListOf() }.apply {
      // Matching uses the resolved id, so a catalog entry merges with a Maven dependency that has
      // the same coordinates.
      val existing = firstOrNull { it.id == resolvedDep.id }
      if (existing == null) {
        add(resolvedDep)
      } else {
        // The merge uses the scope of the incoming dep, which a catalog entry's resolved copy
        // carries over.
        val mergedScope = existing.scope.merge(dep.scope)
        val updated = when (existing) {
          is RawMavenDependency -> existing.copy(scope = mergedScope)
          is RawModuleDependency -> existing.copy(scope = mergedScope)
          is RawCatalogDependency -> existing.copy(scope = mergedScope)
        }
        // The merged copy replaces the first entry with that id in place, so list order follows
        // first appearance.
        this[indexOf(existing)] = updated
      }
    }
  }

  private fun toRawMavenDependency(node: Dependency): RawMavenDependency =
    toRawDependency(node, ::RawMavenDependency)

  private fun toRawModuleDependency(node: Dependency): RawModuleDependency =
    toRawDependency(node, ::RawModuleDependency)

  /**
   * Maps the DSL flags onto a scope. Compile and runtime are on unless their flag is OFF, and
   * exported only for compile PUBLIC; for example compile PRIVATE with runtime OFF gives compile
   * true, runtime false, exported false. A "test-fixtures" type wraps the id as
   * testFixtures(<id>).
   */
  private fun <T : RawDependency> toRawDependency(node: Dependency, constructor: (String, DependencyScope) -> T): T {
    val id = node.id
    val type = node.type
    val finalId = if (type == "test-fixtures") "testFixtures($id)" else id
    return constructor(
      finalId,
      DependencyScope(
        compile = node.compileFlag != Dependency.CompileFlag.OFF,
        runtime = node.runtimeFlag != Dependency.RuntimeFlag.OFF,
        exported = node.compileFlag == Dependency.CompileFlag.PUBLIC
      )
    )
  }

  /**
   * Keeps only Maven dependencies per source set. Main is always present, empty if it had none.
   * Sets whose tested source set is "main" inherit main's dependencies, and other sets keep only
   * their own.
   */
  fun getExternalDependenciesForSourceSets(
    dependencies: Map<SourceSet, List<RawDependency>>
  ): Map<SourceSet, MutableList<RawDependency>> {
    val result = mutableMapOf<SourceSet, MutableList<RawDependency>>()

    // Always include 'main' in the result map.
    // Filter for external dependencies (those with maven IDs)
    val mainDeps = (dependencies[mainSourceSet] ?: emptyList())
      .filterIsInstance<RawMavenDependency>()

    result[mainSourceSet] = mainDeps.toMutableList()

    for (sourceSet in dependencies.keys) {
      if (sourceSet == mainSourceSet) continue

      val suiteDeps = (dependencies[sourceSet] ?: emptyList())
        .filterIsInstance<RawMavenDependency>()

      if (sourceSet.testedSourceSetName == "main") {
        // Top-level suite: inherits 'main' external dependencies; its own entry for the same id wins
        result[sourceSet] = (suiteDeps + mainDeps).distinctBy { it.id }.toMutableList()
      } else {
        // Nested suite or other top-level suite
        result[sourceSet] = suiteDeps.toMutableList()
      }
    }

    return result
  }
}
