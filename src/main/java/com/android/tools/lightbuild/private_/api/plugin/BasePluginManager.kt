/*
 * Discovers plugin manifests on the class path and in local resource directories, then uses them
 * to turn one module's configuration into a ResolvedModule with targets, source sets, outputs and
 * module dependencies. The manifests are loaded once, on the first read of allManifests.
 * resolveModule drives the main path: it selects exactly one platform plugin by platform and type,
 * gathers explicit and dependent feature plugins, instantiates their dependency extractors by
 * reflection, extracts dependencies from the raw config, and then builds targets from each target
 * definition according to its outputs and packaging profiles. Most problems are sent to a
 * ProblemReporter; the failing lookup then yields null or is skipped, so the caller must treat
 * null results as already reported. Subclasses supply the capability-to-class-name mappings.
 */
package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.RawDependency
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.internal.api.dsl.VersionCatalogConfig
import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import com.android.tools.lightbuild.internal.api.plugin.FeatureCapabilityType
import com.android.tools.lightbuild.internal.api.plugin.FeatureMetadata
import com.android.tools.lightbuild.internal.api.plugin.PluginManifest
import com.android.tools.lightbuild.internal.api.plugin.PluginMetadata
import com.android.tools.lightbuild.internal.api.plugin.SourceSetType
import com.android.tools.lightbuild.internal.api.plugin.Target
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.ResolvedAndroidConfig
import com.android.tools.lightbuild.private_.api.ResolvedFeaturePlugin
import com.android.tools.lightbuild.private_.api.ResolvedIntermediate
import com.android.tools.lightbuild.private_.api.ResolvedModule
import com.android.tools.lightbuild.private_.api.ResolvedOutput
import com.android.tools.lightbuild.private_.api.ResolvedPackagingProfile
import com.android.tools.lightbuild.private_.api.ResolvedPlatformPlugin
import com.android.tools.lightbuild.private_.api.ResolvedSourceFolder
import com.android.tools.lightbuild.private_.api.ResolvedSourceSet
import com.android.tools.lightbuild.private_.api.ResolvedTarget
import com.android.tools.lightbuild.private_.api.SourceSet
import com.android.tools.lightbuild.private_.api.YamlParser
import java.io.File
import java.io.FileFilter
import java.nio.file.Path
import java.util.Collections
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass
import org.yaml.snakeyaml.error.MarkedYAMLException

/**
 * apiClassLoader serves two roles: it loads plugin classes in instantiateClass and it is scanned
 * for META-INF/lightbuild manifests. The directories in localResourceDirs are scanned after the
 * class path for the same manifests. The reporter can be swapped later through updateReporter.
 */
abstract class BasePluginManager(
  protected val apiClassLoader: ClassLoader,
  protected val localResourceDirs: List<File> = emptyList(),
  protected var reporter: ProblemReporter,
) {

  protected val logger = Logger.getLogger(BasePluginManager::class.java.name)

  /**
   * Loading runs once, on first access, and reports through whichever reporter is current at that
   * moment. A later updateReporter call does not reload the manifests or replay their errors.
   */
  protected val allManifests: List<PluginManifest> by lazy { loadAllManifests(reporter) }

  abstract fun getPlatformPluginClassName(capability: CapabilityType): String

  abstract fun getFeaturePluginClassName(capability: FeatureCapabilityType): String

  /**
   * types is a list of maps keyed by module type. The first map that holds the module's type wins,
   * and a later map with the same key is ignored. The result is null when no map has the key, and
   * resolveModule repeats this same lookup inline.
   */
  protected fun getPlatformCapability(resolvedModule: ResolvedModule): CapabilityType? {
    val type = resolvedModule.config.type
    return resolvedModule.platformPlugin.capabilities.types.firstOrNull { it.containsKey(type) }
      ?.get(type)
  }

  /**
   * Only the "default" key is consulted, so a feature that declares its capability under any other
   * key yields null here.
   */
  protected fun getFeatureCapability(feature: FeatureMetadata): FeatureCapabilityType? {
    return feature.capabilities.types["default"]
  }

  /**
   * Loads the class through apiClassLoader, checks its type, then calls the zero-argument
   * constructor. Any exception is reported with the given severity and turned into null. Examples
   * are a missing class, a class with no such constructor, or a constructor that throws. The
   * default severity is WARNING; getDependencyExtractors passes ERROR.
   */
  protected fun <T : Any> instantiateClass(
    className: String,
    expectedType: KClass<T>,
    errorMessagePrefix: String = "Failed to instantiate plugin class",
    severity: Severity = Severity.WARNING,
    reporter: ProblemReporter = this.reporter,
  ): T? {
    return try {
      val clazz = apiClassLoader.loadClass(className)
      // The type check runs before construction, so a class of the wrong type is reported without
      // its constructor ever running.
      if (!expectedType.java.isAssignableFrom(clazz)) {
        reporter.report(
          "PluginError",
          severity,
          "$errorMessagePrefix ($className): class does not implement ${expectedType.simpleName}",
        )
        return null
      }
      // getDeclaredConstructor() with no arguments selects the no-arg constructor. A class that
      // has only constructors with parameters throws NoSuchMethodException, which lands in the
      // catch below.
      clazz.getDeclaredConstructor().newInstance() as T
    } catch (e: Exception) {
      reporter.report(
        "PluginError",
        severity,
        "$errorMessagePrefix ($className): ${e.message}",
        e,
      )
      null
    }
  }

  /**
   * This changes only the default reporter used by later calls that omit their reporter argument.
   * Manifests already loaded are not affected.
   */
  fun updateReporter(newReporter: ProblemReporter) {
    this.reporter = newReporter
  }

  /**
   * Both platform and type must be non-null, and exactly one plugin must match. For example, if
   * plugin A declares platform android with type app, and plugin B declares android with no types,
   * a module of type app matches both. That is reported as an error listing A and B, and null is
   * returned.
   */
  fun getPlatformPluginFor(
    moduleName: String,
    platform: String?,
    type: String?,
    reporter: ProblemReporter = this.reporter,
  ): PluginMetadata? {
    if (platform != null && type != null) {
      // Manifests that carry only a feature have a null plugin and drop out here.
      val allPlatformPluginsMetadata: List<PluginMetadata> = allManifests.mapNotNull { it.plugin }
      val candidatePlugins =
        allPlatformPluginsMetadata.filter { meta ->
          val pMatch = meta.capabilities.platform == platform
          // If the plugin doesn't declare any types, we assume it handles all types for that
          // platform.
          val declaredTypes = meta.capabilities.types.flatMap { it.keys }
          // Keys from all the type maps are pooled. An empty pool makes the plugin a catch-all for
          // its platform, which is why a typed plugin and an untyped plugin on the same platform
          // conflict.
          val tMatch = declaredTypes.isEmpty() || declaredTypes.contains(type)
          pMatch && tMatch
        }

      if (candidatePlugins.isEmpty()) {
        reporter.report(
          "PluginError",
          Severity.ERROR,
          "Module `$moduleName`: cannot find plugin for platform: `$platform` and type `$type`",
        )
        return null
      }
      // Ambiguity is an error rather than a first-match choice, so the result never depends on
      // manifest order.
      if (candidatePlugins.size > 1) {
        val pluginIds = candidatePlugins.joinToString { it.id }
        reporter.report(
          "PluginError",
          Severity.ERROR,
          "Module `$moduleName`: there are several plugins handling: `$platform` and type `$type` which is not supported, you must apply only one of the following plugins : $pluginIds",
        )
        return null
      }
      return candidatePlugins.single()
    }

    // Without both platform and type no plugin can be selected
    return null
  }

  /**
   * Matches the feature id exactly. On a miss, the report lists every available feature id.
   */
  fun getFeaturePlugin(
    featureId: String,
    reporter: ProblemReporter = this.reporter,
  ): FeatureMetadata? {
    val allFeaturePluginsManifests = allManifests.mapNotNull { it.feature }
    val featurePlugins = allFeaturePluginsManifests.filter { it.id == featureId }
    if (featurePlugins.isEmpty()) {
      reporter.report(
        "PluginError",
        Severity.ERROR,
        "Cannot find feature plugin with id : $featureId, these are the available feature plugins : ${allFeaturePluginsManifests.joinToString { it.id }} ",
      )
      return null
    }
    // loadAllManifests already collapses manifests whose plugin id and feature id pair is
    // identical. Duplicates can reach this point only when the same feature id appears alongside
    // different plugin ids.
    if (featurePlugins.size > 1) {
      reporter.report(
        "PluginError",
        Severity.ERROR,
        "Multiple feature plugins found with the same id : $featureId. Please ensure feature IDs are unique.",
      )
      return null
    }

    return featurePlugins.single()
  }

  /**
   * Returns null only when the platform is missing, when no single platform plugin matches, or
   * when dependency extraction throws IllegalStateException. A missing feature plugin is reported
   * and dropped, not fatal. Errors while building targets are reported, but the module is still
   * returned with the targets built up to that point.
   */
  fun resolveModule(
    moduleName: String,
    modulePath: Path,
    config: ModuleConfig,
    rawConfig: Map<String, Any>,
    reporter: ProblemReporter = this.reporter,
    versionCatalog: VersionCatalogConfig? = null,
  ): ResolvedModule? {
    // Match plugin based on platform
    val platformName = config.platform
    // A null type is not checked here. In that case getPlatformPluginFor returns null without a
    // report, and so does this method.
    if (platformName == null) {
      reporter.report(
        "InvalidConfiguration",
        Severity.ERROR,
        """
          No plugin platform provided for module $modulePath
        """
          .trimIndent(),
      )
      return null
    }
    val platformPlugin = getPlatformPluginFor(moduleName, config.platform, config.type, reporter)
    if (platformPlugin == null) return null

    // Explicit features come first. distinctBy keeps the first occurrence, so a feature that is
    // both requested and a dependency keeps its explicit position.
    val explicitFeatures = config.optionalFeatures.mapNotNull { getFeaturePlugin(it, reporter) }
    val dependentFeatures =
      platformPlugin.dependencies.mapNotNull { getFeaturePlugin(it.id, reporter) }
    val resolvedFeatures = (explicitFeatures + dependentFeatures).distinctBy { it.id }

    // Resolve source sets & targets based on the plugin structure
    var resolvedTargets = mutableListOf<ResolvedTarget>()
    // The safe name is used only for file names and artifact-name fallbacks. Qualified artifact
    // names still use the raw moduleName.
    val safeModuleName = LumePaths.getSafeArtifactName(moduleName)

    // Extractors must exist before extraction because YamlParser uses them to read the raw config.
    // A class that fails to instantiate is simply missing from the list.
    val extractors = getDependencyExtractors(platformPlugin, resolvedFeatures, reporter)
    val extractedDeps =
      try {
        // Only IllegalStateException is caught and tied to lightbuild.yaml in the module
        // directory. Other exceptions propagate to the caller.
        YamlParser.extractAllDependencies(rawConfig, extractors, versionCatalog)
      } catch (e: IllegalStateException) {
        reporter.report(
          "InvalidConfiguration",
          Severity.ERROR,
          e.message ?: "Failed to extract dependencies for module $moduleName",
          e,
          location = ProblemLocation(file = modulePath.resolve("lightbuild.yaml").toFile()),
        )
        return null
      }

    // Android packaging settings are parsed only for the android platform. Other platforms pass
    // null to getOutputs, which then marks every packaging profile as unsigned.
    val androidConfig =
      if (platformName == "android") {
        ResolvedAndroidConfig.fromRawConfig(rawConfig)
      } else {
        null
      }

    // A single try covers the loop over all targets. An exception partway through keeps the
    // targets already added and skips the rest.
    try {
      val t = config.type
      val pluginType =
        platformPlugin.capabilities.types.firstOrNull { it.containsKey(t) }
          ?.get(t)
      // An unknown type still yields a module, but one with no targets.
      if (pluginType == null) {
        reporter.report(
          "PluginError",
          Severity.ERROR,
          "Module $moduleName: cannot find implementation for plugin type ${config.type}",
        )
      } else {
        // Each target definition contributes zero or more targets; which of the three branches
        // below applies depends on its outputs, packaging and isTest.
        for ((targetName, targetDef) in pluginType.targets) {

          val applicableSourceSets =
            targetDef.sourceSets.map { (sourceSetName, sourceSet) ->
              // Try to match against the plugin's declared source set types first.
              // If no declared type matches, fall back to an empty type named after the
              // source set rather than failing hard.
              val type =
                platformPlugin.sourceSetTypes.firstOrNull { it.name == sourceSet.type }
                  ?: SourceSetType(sourceSetName, emptyList())

              // The list is mutable because feature plugins append their folders to it in place
              // during the next call.
              val folders: MutableList<ResolvedSourceFolder> =
                type.folders
                  .map { ResolvedSourceFolder(it, ResolvedPlatformPlugin(platformPlugin.id)) }
                  .toMutableList()

              // The key is platform name, a dot, and type name, for example "android.main". Only a
              // feature whose addToPlatformSourceSet lists exactly that key adds its folders to
              // this source set.
              maybeAddFeaturePluginsSourceFolders(
                resolvedFeatures,
                mapOf("$platformName.${type.name}" to folders),
                reporter,
              )

              // Get dependencies keyed by source set name
              val matchingDepEntry = extractedDeps.entries.firstOrNull { it.key.name == sourceSetName }
              ResolvedSourceSet(
                platformName,
                sourceSetName,
                "$modulePath/src/$sourceSetName",
                folders,
                type,
                matchingDepEntry?.key?.testedSourceSetName,
                matchingDepEntry?.value ?: emptyList(),
              )
            }

          // Outputs are computed for every target definition, whichever branch below is taken, so
          // a non-packaged test target still carries its outputs.
          val outputs = getOutputs(targetDef, safeModuleName, androidConfig)

          // Collect only the dependencies relevant to this target's source sets
          val targetScopedDeps = getModuleDependenciesForSourceSets(extractedDeps, targetDef.sourceSets.keys)

          // Targets without outputs, and test targets without packaging, resolve to a single
          // target named after the target itself.
          if (targetDef.outputs.isEmpty() || (targetDef.packaging.isEmpty() && targetDef.isTest)) {
            // The canonical name feeds only qualifiedArtifactName. targetName keeps the plugin's
            // own name, so android "test" becomes "module:hostTest" while targetName stays "test".
            val canonicalTargetName =
              if (platformName == "android" && targetName == "test") {
                // Translate plugin-internal name to canonicalised user facing name
                "hostTest"
              } else if (platformName == "android" && targetName == "androidTest") {
                // Translate plugin-internal name to canonicalised user facing name
                "deviceTest"
              } else {
                targetName
              }

            resolvedTargets.add(
              ResolvedTarget(
                qualifiedArtifactName = "$moduleName:$canonicalTargetName",
                targetName = targetName,
                config = targetDef,
                absoluteOutputFile =
                  null, // No simple mapping from multiple outputs and packaging to a single output
                // location template
                applicableSourceSets = applicableSourceSets,
                outputs = outputs,
                intermediates = emptyList(),
                outputName = null,
                packagingProfile = null,
                directModuleDependencies = targetScopedDeps,
              )
            )
          } else if (targetDef.outputs.isNotEmpty() && targetDef.packaging.isEmpty()) {
            for ((outputName, output) in targetDef.outputs) {
              val actualOutputLocation = output.outputLocation ?: targetDef.outputLocation
              val outputFilePathStr =
                if (actualOutputLocation.isNotEmpty()) {
                  LumePaths.getOutputFilePath(
                    actualOutputLocation,
                    outputName,
                    "",
                    safeModuleName,
                    output.extensionName,
                  )
                } else {
                  null
                }
              // The path is resolved against the module directory, and the blank packaging string
              // is passed in place of a profile name.
              val outputFilePath = outputFilePathStr?.let { modulePath.resolve(it) }
              
              // Without a file, the name falls back to the safe module name plus the extension or
              // output name. For example, safe name "app" with extension "aar" gives "app.aar",
              // and a null extension with output "jar" gives "app.jar".
              val actualArtifactFileName = outputFilePath?.fileName?.toString()
                  ?: "$safeModuleName.${output.extensionName ?: outputName}"

              // Each intermediate's location templates are expanded with the same output name and
              // blank packaging as the output, then resolved against the module directory.
              resolvedTargets.add(
                ResolvedTarget(
                  qualifiedArtifactName = "$moduleName:$actualArtifactFileName",
                  targetName = targetName,
                  config = targetDef,
                  absoluteOutputFile = outputFilePath,
                  applicableSourceSets = applicableSourceSets,
                  outputs = outputs,
                  intermediates =
                    targetDef.intermediates.map { (intKey, intVal) ->
                      ResolvedIntermediate(
                        intKey,
                        intVal.locations.map { location ->
                          modulePath.resolve(
                            LumePaths.getOutputFilePath(
                              location,
                              outputName,
                              "", // blank
                              safeModuleName,
                              output.extensionName,
                            )
                          )
                        },
                      )
                    },
                  outputName = outputName,
                  packagingProfile = null,
                  directModuleDependencies = targetScopedDeps,
                )
              )
            }
          } else {
            // Every output is crossed with every packaging profile. For example, 2 outputs and 3
            // profiles give 6 targets. An output's own outputLocation overrides the target's.
            targetDef.outputs.forEach { (outputName, output) ->
              targetDef.packaging.forEach { (packagingName, _) ->
                val outputFilePathStr =
                  LumePaths.getOutputFilePath(
                    output.outputLocation ?: targetDef.outputLocation,
                    outputName,
                    packagingName,
                    safeModuleName,
                    output.extensionName,
                  )
                // The output location here is always expanded, even when empty, so every
                // combination gets a non-null file path.
                val outputFilePath = modulePath.resolve(outputFilePathStr)
                
                // The qualified name comes from the file name alone. Two combinations whose
                // templates expand to the same file name therefore get the same
                // qualifiedArtifactName.
                val actualArtifactFileName = outputFilePath.fileName.toString()

                resolvedTargets.add(
                  ResolvedTarget(
                    qualifiedArtifactName = "$moduleName:$actualArtifactFileName",
                    targetName = targetName,
                    config = targetDef,
                    absoluteOutputFile = outputFilePath,
                    applicableSourceSets = applicableSourceSets,
                    outputs = outputs,
                    intermediates =
                      targetDef.intermediates.map { (intKey, intVal) ->
                        ResolvedIntermediate(
                          intKey,
                          intVal.locations.map { location ->
                            modulePath.resolve(
                              LumePaths.getOutputFilePath(
                                location,
                                outputName,
                                packagingName,
                                safeModuleName,
                                output.extensionName,
                              )
                            )
                          },
                        )
                      },
                    outputName = outputName,
                    packagingProfile = packagingName,
                    directModuleDependencies = targetScopedDeps,
                  )
                )
              }
            }
          }
        }
      }
    } catch (e: Exception) {
      // The report names the platform plugin. Targets built before the failure stay in
      // resolvedTargets.
      reporter.report(
        "PluginError",
        Severity.ERROR,
        "Error resolving targets for plugin ${platformPlugin.id}: ${e.message}",
        e,
      )
    }

    // Targets share source set objects, so names are deduplicated and the first occurrence is
    // kept.
    val targetSourceSets =
      resolvedTargets.flatMap { target -> target.applicableSourceSets }.distinctBy { it.name }

    // Add source sets from extractedDeps that have no targets (e.g. source sets with only
    // dependencies)
    val extraSourceSets =
      extractedDeps.entries
        .filter { (sourceSetKey, _) -> targetSourceSets.none { it.name == sourceSetKey.name } }
        .map { (sourceSetKey, deps) ->
          // Use a generic source set type named after the source set
          ResolvedSourceSet(
            platform = platformName,
            name = sourceSetKey.name,
            location = "$modulePath/src/${sourceSetKey.name}",
            folders = emptyList(),
            config = SourceSetType(sourceSetKey.name, emptyList()),
            testedSourceSet = sourceSetKey.testedSourceSetName,
            dependencies = deps,
          )
        }

    // Extra source sets are those with extracted dependencies that no target references. They get
    // no folders and a generic type. The localModuleDependencies computed next draw on every
    // extracted source set, unlike the target-scoped lists.
    val resolvedSourceSets = targetSourceSets + extraSourceSets

    // Derive module dependencies from ALL extracted dependencies
    val localModuleDependencies =
      extractedDeps.values
        .asSequence()
        .flatten() // List<List<RawDependency>> -> List<RawDependency>
        .mapNotNull { LumePaths.extractModuleReference(it.id) }
        .distinct()
        .toList()

    // Test suites are read from android.tests if present, otherwise from top-level tests, whatever
    // the platform. The suite names are the map keys, for example {unit: ..., ui: ...} gives
    // ["unit", "ui"]. A non-map value gives an empty list.
    val androidMap = rawConfig["android"] as? Map<*, *>
    val testsValue = androidMap?.get("tests") ?: rawConfig["tests"]
    val testsMap = testsValue as? Map<*, *>
    val testSuites = testsMap?.keys?.map { it.toString() } ?: emptyList()

    // Any non-string value is ignored and becomes null.
    val gradlewPath = rawConfig["gradlewPath"] as? String

    return ResolvedModule(
      name = moduleName,
      modulePath = modulePath,
      config = config,
      platformPlugin = platformPlugin,
      resolvedFeatures = resolvedFeatures,
      resolvedTargets = resolvedTargets,
      localModuleDependencies = localModuleDependencies,
      dependencyExtractors = extractors,
      resolvedSourceSets = resolvedSourceSets,
      androidConfig = androidConfig,
      testSuites = testSuites,
      gradlewPath = gradlewPath,
    )
  }

  /**
   * Generates a list of resolved outputs for a target, applying packaging options. If no packaging
   * profiles are declared, each output is resolved without a packaging profile. Otherwise, for each
   * combination of output and packaging profile, it creates a ResolvedOutput object. The final
   * output location template is also resolved.
   */
  private fun getOutputs(
    target: Target,
    moduleName: String,
    androidConfig: ResolvedAndroidConfig? = null,
  ): List<ResolvedOutput> {
    // Packaging is the outer loop, so entries are grouped by profile. For example, outputs a and b
    // with profiles debug and release give debug/a, debug/b, release/a, release/b. A target with
    // no outputs yields an empty list whether or not it has profiles.
    val outputs = mutableListOf<ResolvedOutput>()

    // Without packaging profiles, outputs are resolved with `resolvedPackaging = null`.
    if (target.packaging.isEmpty()) {
      // The empty packaging string stands in for the profile when expanding the location template.
      target.outputs.forEach { (outputLabel, output) ->
        val actualOutputLocation = output.outputLocation ?: target.outputLocation
        val outputLocation =
          LumePaths.getOutputFilePath(
            actualOutputLocation,
            outputLabel,
            "", // packaging
            moduleName,
            output.extensionName,
          )
        outputs.add(
          ResolvedOutput(
            outputLabel,
            output.description ?: "no description provided",
            output.extensionName,
            packagingProfile = null,
            outputLocation,
          )
        )
      }
    } else {
      // An android packaging entry is used only when one exists under the same name. Otherwise
      // isSigned defaults to false and the suffix and output stay null.
      target.packaging.forEach { (packagingName, packagingProfile) ->
        // Android: check if the packaging name refers to an android-specific packaging
        val androidProfile = androidConfig?.packagingProfiles?.get(packagingName)
        // One ResolvedPackagingProfile instance is shared by all outputs under this profile.
        val resolvedPackaging =
          ResolvedPackagingProfile(
            packagingName,
            packagingProfile,
            isSigned = androidProfile?.isSigned ?: false,
            applicationIdSuffix = androidProfile?.applicationIdSuffix,
            output = androidProfile?.output,
          )

        target.outputs.forEach { (outputLabel, output) ->
          val actualOutputLocation = output.outputLocation ?: target.outputLocation
          val outputLocation =
            LumePaths.getOutputFilePath(
              actualOutputLocation,
              outputLabel,
              packagingName, // packaging
              moduleName,
              output.extensionName,
            )
          outputs.add(
            ResolvedOutput(
              outputLabel,
              output.description ?: "no description provided",
              output.extensionName,
              resolvedPackaging,
              outputLocation,
            )
          )
        }
      }
    }
    return outputs
  }

  /**
   * Mutates the lists inside appliedSourceSets in place. Each appended folder is tagged with
   * ResolvedFeaturePlugin, so it can be told apart from the platform's own folders.
   * addToPlatformSourceSet names that are not keys in the map are skipped silently.
   */
  private fun maybeAddFeaturePluginsSourceFolders(
    featurePlugins: List<FeatureMetadata>,
    appliedSourceSets: Map<String, MutableList<ResolvedSourceFolder>>,
    reporter: ProblemReporter = this.reporter,
  ) {
    featurePlugins.forEach { featurePlugin ->
      // Only the default capability type is consulted
      val featurePluginSources = featurePlugin.capabilities.types["default"]?.sources
      // A feature with no default sources, or no source set name, contributes no folders, and
      // nothing is reported.
      if (featurePluginSources == null) return@forEach

      val featurePluginSourceSetName = featurePluginSources.sourceSetName
      if (featurePluginSourceSetName == null) return@forEach

      val featurePluginSourceSetType =
        featurePlugin.sourceSetTypes.firstOrNull { it.name == featurePluginSourceSetName }
      // A named source set type the feature never declares is reported, and that feature adds
      // nothing.
      if (featurePluginSourceSetType == null) {
        reporter.report(
          "PluginError",
          Severity.ERROR,
          """
              Plugin ${featurePlugin.id} is declaring using source set type $featurePluginSourceSetName in its
              capabilities, yet there is no such source set type defined.
              Available source set types are : ${featurePlugin.sourceSetTypes.joinToString { it.name }}
            """
            .trimIndent(),
        )
      } else {
        val featurePluginSourcesSetFolders = featurePluginSourceSetType.folders
        featurePluginSources.addToPlatformSourceSet.forEach { platformSourceSetName ->
          val targetSourceSet = appliedSourceSets[platformSourceSetName]
          targetSourceSet?.addAll(
            featurePluginSourcesSetFolders.map {
              ResolvedSourceFolder(it, ResolvedFeaturePlugin(featurePlugin.id))
            }
          )
        }
      }
    }
  }

  /**
   * plugin.yaml files are read before feature.yaml files. Within each kind, class-path resources
   * come before local directories. associateBy keeps the last manifest for each plugin id and
   * feature id pair, at the position where that pair first appeared. So a local copy with the same
   * ids replaces a class-path one.
   */
  private fun loadAllManifests(reporter: ProblemReporter): List<PluginManifest> {
    val discoveredPlugins = mutableListOf<PluginManifest>()

    loadAllManifests(reporter, "plugin.yaml", discoveredPlugins)
    loadAllManifests(reporter, "feature.yaml", discoveredPlugins)
    return discoveredPlugins.associateBy { it.plugin?.id to it.feature?.id }.values.toList()
  }

  /**
   * The outer try covers only resource enumeration. Each URL and each local file has its own try,
   * so one bad manifest does not stop the others from loading.
   */
  private fun loadAllManifests(
    reporter: ProblemReporter,
    metadataFileName: String,
    discoveredPlugins: MutableList<PluginManifest>,
  ) {
    // 1. Class loader resources
    try {
      val resources = apiClassLoader.getResources("META-INF/lightbuild/$metadataFileName")
      for (url in Collections.list(resources)) {
        logger.log(Level.FINE, "Discovered plugin yaml at $url")
        try {
          parseAndAddManifest(
            url.readBytes().toString(Charsets.UTF_8),
            url.toString(),
            discoveredPlugins,
          )
        } catch (e: Exception) {
          reporter.report(
            "PluginError",
            Severity.ERROR,
            "Failed to parse plugin metadata from $url: ${e.message}",
            e,
          )
        }
      }
    } catch (e: Exception) {
      reporter.report(
        "PluginError",
        Severity.ERROR,
        "Failed to scan for plugins: ${e.message}",
        e,
      )
    }

    // 2. Local resource directories
    for (resourceDir in localResourceDirs) {
      // Only direct children whose name equals the metadata file name are read, which means at
      // most one file per directory. A null from listFiles is skipped.
      val metadataDir = File(resourceDir, "META-INF/lightbuild")
      if (metadataDir.exists() && metadataDir.isDirectory) {
        metadataDir
          .listFiles(FileFilter { it.name == metadataFileName })
          ?.forEach { file ->
            logger.log(Level.FINE, "Discovered local plugin yaml at ${file.absolutePath}")
            try {
              parseAndAddManifest(file.readText(), file.absolutePath, discoveredPlugins)
            } catch (e: MarkedYAMLException) {
              reporter.report(
                id = "PluginError",
                severity = Severity.ERROR,
                message = "Failed to parse plugin metadata from ${file.absolutePath}: ${e.message}",
                cause = e,
                location =
                  ProblemLocation(
                    file = file,
                    startLine = e.problemMark.line + 1,
                    startColumn = e.problemMark.column + 1,
                  ),
              )
            } catch (e: Exception) {
              reporter.report(
                id = "PluginError",
                severity = Severity.ERROR,
                message = "Failed to parse plugin metadata from ${file.absolutePath}: ${e.message}",
                cause = e,
                location = ProblemLocation(file = file),
              )
            }
          }
      }
    }

    logger.log(Level.FINE, "Loaded ${discoveredPlugins.size} unique plugin manifests")
  }

  /**
   * Decoding uses the strict YAML parser. Any exception propagates to the caller, which reports it
   * against the URL or file.
   */
  private fun parseAndAddManifest(
    text: String,
    urlOrPath: String,
    results: MutableList<PluginManifest>,
  ) {
    val manifest = YamlParser.strictYaml.decodeFromString(PluginManifest.serializer(), text)
    results.add(manifest)
  }

  /**
   * Gathers extractor class names from every capability type of the platform plugin, not only the
   * module's type. It does the same for every type key of each feature, not only "default".
   * Deduplication by class name keeps the first pair, so platform plugin ids win in error
   * messages. Classes that fail to instantiate are reported as errors and dropped.
   */
  fun getDependencyExtractors(
    platformPlugin: PluginMetadata? = null,
    resolvedPlugins: List<FeatureMetadata> = emptyList(),
    reporter: ProblemReporter,
  ): List<DependencyExtractor> {
    val platformExtractors =
      platformPlugin?.capabilities?.types
        ?.flatMap { it.values }
        ?.mapNotNull { capability ->
          capability.dependencyExtractorClass?.let { className -> platformPlugin.id to className }
        } ?: emptyList()

    val featureExtractors =
      resolvedPlugins.flatMap { plugin ->
        plugin.capabilities.types.values.mapNotNull { capability ->
          capability.dependencyExtractorClass?.let { className -> plugin.id to className }
        }
      }

    return (platformExtractors + featureExtractors)
      .distinctBy { it.second } // De-duplicate by class name
      .mapNotNull { (pluginId, className) ->
        instantiateClass(
          className = className,
          expectedType = DependencyExtractor::class,
          errorMessagePrefix = "Plugin $pluginId has capability with class name",
          severity = Severity.ERROR,
          reporter = reporter,
        )
      }
  }

  /**
   * Keeps only the source sets named in the target, then collects their module references without
   * duplicates. For example, names {main, test} ignore the dependencies of an androidTest source
   * set.
   */
  private fun getModuleDependenciesForSourceSets(
    extractedDeps: Map<SourceSet, List<RawDependency>>,
    sourceSetNames: Set<String>,
  ): List<String> {
    return extractedDeps
      .filterKeys { sourceSetNames.contains(it.name) }
      .values
      .asSequence()
      .flatten()
      .mapNotNull { LumePaths.extractModuleReference(it.id) }
      .distinct()
      .toList()
  }
}
