/*
 * Builds the IDE sync model of a project and hands it to an ExportOutputListener in two phases.
 * The structure phase discovers and resolves the modules, turns each source set into a module with
 * platform and task info, and records the edges between modules. It sends that structure before
 * any network work. The library phase walks the resolved modules with their upstream modules
 * first, refreshes each lockfile when it is stale and downloads the locked artifacts. It reports
 * each library as it becomes ready, then sends the merged model. Problems are reported through
 * ListenerReporter, so they reach both the given reporter and the listener.
 */
package org.melrator.ide.impl

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.DependencyScope
import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.RawModuleDependency
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.LockGeneratorMain
import com.android.tools.lightbuild.private_.api.LockfileUpdater
import com.android.tools.lightbuild.private_.api.LumeDependencyResolver
import com.android.tools.lightbuild.private_.api.ResolvedFeaturePlugin
import com.android.tools.lightbuild.private_.api.ResolvedModule
import com.android.tools.lightbuild.private_.api.ResolvedSourceSet
import com.android.tools.lightbuild.private_.api.YamlParser
import com.android.tools.lightbuild.private_.api.plugin.PluginManager
import com.android.tools.lightbuild.private_.api.primaryArtifact
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.melrator.android.cli.toolchain.ToolchainDetectionService
import org.melrator.core.dependencies.handler.ArtifactHandlerRegistry
import org.melrator.core.dependencies.model.ArtifactType
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.ResolutionContext
import org.melrator.ide.api.ExportOutputListener
import org.melrator.ide.api.ProjectModel
import org.melrator.ide.api.model.schema.AndroidLibraryInfo
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.DependencyInfo
import org.melrator.ide.api.model.schema.DependencyInfo.DependencyTarget
import org.melrator.ide.api.model.schema.HolderModuleInfo
import org.melrator.ide.api.model.schema.JdkInfo
import org.melrator.ide.api.model.schema.JvmPlatformInfo
import org.melrator.ide.api.model.schema.KotlinInfo
import org.melrator.ide.api.model.schema.LibraryInfo
import org.melrator.ide.api.model.schema.LightbuildInfo
import org.melrator.ide.api.model.schema.ModuleInfo
import org.melrator.ide.api.model.schema.OutputType
import org.melrator.ide.api.model.schema.PlatformInfo
import org.melrator.ide.api.model.schema.SourceFolder
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo
import org.melrator.ide.api.model.schema.TaskInfo
import org.melrator.ide.api.model.schema.UnknownModuleInfo

/**
 * IDE model of the project at [projectPath]. Each module becomes a [HolderModuleInfo] named after
 * its normalized path (e.g. "//app") holding one [SourceSetModuleInfo] per source set
 * ("//app.main", "//app.test"); a module no plugin resolves becomes an [UnknownModuleInfo].
 */
class ProjectModelV2Impl(
  private val projectPath: Path,
  private val reporter: ProblemReporter,
) : ProjectModel {

  override fun export(listener: ExportOutputListener) {
    val root = projectPath.toFile().absoluteFile
    val rep = ListenerReporter(reporter, listener)
    // A missing project file is only reported. The export still goes on with whatever modules are
    // discovered.
    if (!File(root, LumePaths.PROJECT_FILE_NAME).exists()) {
      rep.report("InvalidConfiguration", Severity.ERROR, "Project configuration file not found: ${File(root, LumePaths.PROJECT_FILE_NAME)}")
    }
    // The context supplies the version catalog, the core resolver, the lockfile cache and the
    // Kotlin and Lightbuild versions used throughout the export.
    val context = LockfileUpdater.createResolutionContext(root, rep)
    val pluginManager = PluginManager(javaClass.classLoader, reporter = rep)

    // 1. Structure: modules, their source sets and the module dependency edges
    val resolved = linkedMapOf<String, ResolvedModule>()
    val modules = mutableListOf<ModuleInfo>()
    val edges = mutableListOf<DependencyInfo>()
    for (dir in YamlParser.discoverModuleDirs(root, rep)) {
      val name = LumePaths.normalizeModuleName(dir.relativeTo(root).invariantSeparatorsPath)
      val parsed = YamlParser.parseModule(File(dir, LumePaths.MODULE_FILE_NAME), rep)
      // module is null when the module file does not parse or no plugin resolves it. Such a module
      // is kept out of resolved, so the library phase never visits it.
      val module = parsed?.let { (config, raw) ->
        pluginManager.resolveModule(name, dir.toPath(), config, raw, rep, context.versionCatalog)
      }
      if (module == null) {
        modules += UnknownModuleInfo(name, dir)
        continue
      }
      resolved[name] = module
      // parsed is non-null here, because a null parsed always gives a null module.
      val raw = parsed.second
      // The Kotlin info comes from the module's own kotlin.version entry. It is null when the
      // entry is missing or kotlin is not a map.
      val kotlinInfo = (raw["kotlin"] as? Map<*, *>)?.get("version")?.toString()?.let(::kotlinInfo)
      // The holder lists its source sets under the same "name.sourceSet" names as the source-set
      // modules added below.
      modules += HolderModuleInfo(name, dir, module.resolvedSourceSets.map { "$name.${it.name}" })
      for (sourceSet in module.resolvedSourceSets) {
        val moduleName = "$name.${sourceSet.name}"
        val platformInfo = platformInfo(module, sourceSet, dir, raw)
        // A source set whose module is neither Android nor JVM gets a placeholder module but still
        // gets its edges.
        modules += if (platformInfo == null) {
          UnknownModuleInfo(moduleName, dir)
        } else {
          SourceSetModuleInfo(moduleName, dir, platformInfo, kotlinInfo, taskInfoList(module, sourceSet))
        }
        // A test source set sees the source set it tests
        testedSourceSet(module, sourceSet)?.let {
          // The edge assumes the tested source set exists, e.g. "//app.test" gets a compile edge
          // to "//app.main".
          edges += DependencyInfo(moduleName, DependencyTarget.Module("$name.$it", DependencyInfo.Scope.COMPILE))
        }
        sourceSet.dependencies.filterIsInstance<RawModuleDependency>().forEach { dep ->
          val suffix = if (dep.id.startsWith("testFixtures(")) "testFixtures" else "main"
          val target = "${LumePaths.normalizeModuleName(dep.id)}.$suffix"
          edges += DependencyInfo(moduleName, DependencyTarget.Module(target, dep.scope.toIdeScope(), dep.exported))
        }
      }
    }
    // The JDK home is taken two directories above the path the toolchain service returns. Any
    // exception on the way leaves jdkInfo null.
    val structure = SyncInfo(
      modules = modules,
      dependencyInfo = edges,
      jdkInfo = runCatching { JdkInfo(File(ToolchainDetectionService().findInstalledToolchain()).parentFile.parentFile) }.getOrNull(),
      projectLevelKotlinInfo = context.kotlinVersion?.let(::kotlinInfo),
      lightbuildInfo = LightbuildInfo(context.lightbuildVersion),
    )
    // The structure has no libraries yet. It is sent first so the listener can show modules before
    // lockfile updates and downloads run.
    listener.onStructureReady(structure)

    // 2. Libraries: each module's resolved.deps, brought up to date with upstream modules first,
    // then its artifacts fetched into the cache
    val core = context.coreResolver!!
    val libraries = linkedMapOf<String, LibraryInfo>()
    val androidLibraries = linkedMapOf<String, AndroidLibraryInfo>()
    val libraryEdges = mutableListOf<DependencyInfo>()
    val visited = mutableSetOf<String>()
    fun sync(name: String) {
      val module = resolved[name] ?: return
      // A module is marked visited before its dependencies are synced, so a repeated or cyclic
      // dependency returns instead of recursing again.
      if (!visited.add(name)) return
      // Upstream modules are synced first so their lockfiles are current before this module's
      // lockfile is checked.
      module.localModuleDependencies.forEach { sync(it) }
      val dir = module.modulePath.toFile()
      // Errors are counted per module, so one failing module does not stop the others
      val local = LockGeneratorMain.LocalReporter(rep, this, null)
      // The lockfile is rewritten only when it is out of date for the module's current
      // dependencies.
      if (!LockfileUpdater.isLockfileUpToDate(dir, module.getDependenciesBySourceSet(), context.lockfileCache, local)) {
        LockfileUpdater.updateLockfile(dir, context.copy(reporter = local), hydrateListener = null, validateSchema = false, extractors = module.dependencyExtractors)
      }
      // A module with no lock contributes neither libraries nor library edges.
      val lock = LumeDependencyResolver(core, { ResolutionContext.DEFAULT }, dir, true, local).moduleLock ?: return
      for (def in lock.dependencies) {
        // Libraries are shared by id across modules. The first module that locks an id creates the
        // library, and later modules only add edges to it.
        if (def.id in libraries || def.id in androidLibraries) continue
        // A dependency without a primary artifact, resolved version or downloaded primary file is
        // skipped. No library is created for it, so edges to it are dropped below.
        val primary = def.primaryArtifact ?: continue
        val version = def.resolvedVersion ?: continue
        // runBlocking makes export wait for each dependency's download before moving on to the
        // next.
        val files = runBlocking {
          LumeDependencyResolver.downloadLockfileDependencies(def, core.cacheDir, core.client, core.repositories, local, null)
        }
        val file = files[primary] ?: continue
        val coordinate = MavenCoordinate.parse(def.id)
        // The type comes from the cached file's extension, e.g. "lib.aar" gives "aar".
        val type = ArtifactType.fromExtension(primary.cachePath.substringAfterLast('.'))
        val classPath = ArtifactHandlerRegistry.getHandler(type).getCompileClasspath(file, coordinate, version, core.cache)
        // An AAR is described by its extracted directory, and any other artifact by the downloaded
        // file. The compile classpath is computed for both and passed on to the listener.
        if (type == ArtifactType.AAR) {
          androidLibraries[def.id] = AndroidLibraryInfo(def.id, core.cache.getExtractedAarDir(coordinate, version))
        } else {
          libraries[def.id] = LibraryInfo(def.id, file)
        }
        listener.onLibraryReady(classPath)
      }
      for ((sourceSetName, refs) in lock.sourceSets) {
        for (ref in refs) {
          val id = ref.id ?: continue
          val scope = ref.scope.toIdeScope()
          // A reference to an id that is neither kind of library gets no edge.
          val target = when (id) {
            in androidLibraries -> DependencyTarget.AndroidLibrary(id, scope, ref.exported)
            in libraries -> DependencyTarget.Library(id, scope, ref.exported)
            else -> continue
          }
          libraryEdges += DependencyInfo("$name.$sourceSetName", target)
        }
      }
    }
    // Modules are synced in discovery order, apart from upstream modules that sync() pulls
    // forward.
    resolved.keys.forEach { sync(it) }

    // Ids carry a version, so the stdlib is found by prefix. The first matching id in insertion
    // order wins.
    val stdlib = libraries.keys.firstOrNull { it.startsWith("org.jetbrains.kotlin:kotlin-stdlib:") }
    val syncInfo = structure.copy(
      dependencyInfo = edges + libraryEdges,
      libraries = libraries.values.toList(),
      androidLibraries = androidLibraries.values.toList(),
      projectLevelKotlinInfo = structure.projectLevelKotlinInfo?.copy(stdlibLibraryName = stdlib),
    )
    // The second argument compares the final model with the structure sent earlier.
    listener.onSyncInfoReady(syncInfo, syncInfo == structure)
  }

  private fun platformInfo(
    module: ResolvedModule,
    sourceSet: ResolvedSourceSet,
    root: File,
    raw: Map<String, Any>,
  ): PlatformInfo? {
    val name = sourceSet.name
    val isTest = testedSourceSet(module, sourceSet) != null
    val type = module.config.type
    val android = module.androidConfig
    // Android configuration is checked before the platform, so an Android module never gets JVM
    // info. Null is returned when neither applies.
    if (android != null) {
      val sdk = android.sdkTargetHashString
      // The classes directories are the "classes" intermediates of this source set's targets,
      // without duplicates.
      val classesDirs = targetsOf(module, sourceSet).flatMap { it.intermediates }
        .filter { it.name == "classes" }.flatMap { it.paths }.map { it.toFile() }.distinct()
      // Only folders contributed by feature plugins are listed. Each one is resolved against the
      // source set location, using the folder name when no location is set.
      val featureSources = sourceSet.folders.filter { it.originatingPlugin is ResolvedFeaturePlugin }
        .map { SourceFolder(File(sourceSet.location, it.config.location ?: it.config.name), it.originatingPlugin.id) }
      // The test checks come before the module type, so a test source set of an application module
      // is a test suite. Only androidTest or deviceTest is a device test; any other test is a host
      // test.
      return when {
        isTest && (name == "androidTest" || name == "deviceTest") ->
          AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo(name, classesDirs, android.testApplicationId, sdk, root, featureSources)
        isTest -> AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo(name, classesDirs, sdk, root, featureSources)
        type == "application" -> AndroidPlatformInfo.AppModuleInfo(android.applicationId, root, sdkTargetHashString = sdk)
        type == "test" -> AndroidPlatformInfo.TestModuleInfo(name, classesDirs, android.testApplicationId, sdk, root, featureSources)
        else -> AndroidPlatformInfo.LibraryModuleInfo(android.namespace, classesDirs, sdk, root, name, featureSources)
      }
    }
    if (module.config.platform == "jvm") {
      val mainClass = raw["mainClass"]?.toString() ?: ""
      return when {
        isTest -> JvmPlatformInfo.JvmTestSuiteInfo(name, root)
        // The package is the part of mainClass before the last dot, e.g. "com.x.Main" gives
        // "com.x". With no dot, or no mainClass, it is "".
        type == "application" -> JvmPlatformInfo.AppModuleInfo(mainClass.substringBeforeLast('.', ""), mainClass, root)
        else -> JvmPlatformInfo.LibraryModuleInfo(name, root)
      }
    }
    return null
  }

  /**
   * The source set [sourceSet] tests: the one its dependencies name, else "main" when only test
   * targets build it; null for a production source set.
   */
  private fun testedSourceSet(module: ResolvedModule, sourceSet: ResolvedSourceSet): String? {
    // These are the targets that list this source set among their applicable ones.
    val targets = module.resolvedTargets.filter { target -> target.applicableSourceSets.any { it.name == sourceSet.name } }
    // An explicit testedSourceSet wins. A source set that no target builds counts as production.
    return sourceSet.testedSourceSet ?: "main".takeIf { targets.isNotEmpty() && targets.all { it.config.isTest } }
  }

  /** Targets built from [sourceSet]: test targets belong to test source sets, the rest to production ones. */
  private fun targetsOf(module: ResolvedModule, sourceSet: ResolvedSourceSet) =
    module.resolvedTargets.filter { target ->
      target.config.isTest == (testedSourceSet(module, sourceSet) != null) &&
        target.applicableSourceSets.any { it.name == sourceSet.name }
    }

  /**
   * One TaskInfo is created for each target that builds this source set.
   */
  private fun taskInfoList(module: ResolvedModule, sourceSet: ResolvedSourceSet): List<TaskInfo> =
    targetsOf(module, sourceSet).map { target ->
      val extension = target.outputs.firstOrNull { it.name == target.outputName }?.extensionName
      // outputType is UNKNOWN when no output matches outputName or its extension is blank.
      // isSigned is false when there is no profile, no Android config or no entry for the profile.
      TaskInfo(
        task = target.qualifiedArtifactName,
        outputFilePath = target.absoluteOutputFile?.toFile(),
        isTest = target.config.isTest,
        outputType = if (extension.isNullOrBlank()) OutputType.UNKNOWN else OutputType.fromRaw(extension),
        packagingProfile = target.packagingProfile,
        isSigned = target.packagingProfile?.let { module.androidConfig?.packagingProfiles?.get(it)?.isSigned } ?: false,
      )
    }

  /** Language and API level are the major.minor of [version], e.g. "2.1" for "2.1.0". */
  private fun kotlinInfo(version: String): KotlinInfo {
    // "2.1.0" gives "2.1", while a single part such as "2" stays "2".
    val level = version.split('.').take(2).joinToString(".")
    return KotlinInfo(languageLevel = level, apiLevel = level, compilerVersion = version)
  }

  /**
   * A scope with neither compile nor runtime also maps to RUNTIME.
   */
  private fun DependencyScope.toIdeScope(): DependencyInfo.Scope = when {
    compile && runtime -> DependencyInfo.Scope.COMPILE
    compile -> DependencyInfo.Scope.PROVIDED
    else -> DependencyInfo.Scope.RUNTIME
  }

  /**
   * Passes every problem on to [reporter] and, once per distinct text, to the listener: errors as
   * error messages, the rest as messages.
   */
  private class ListenerReporter(
    private val reporter: ProblemReporter,
    private val listener: ExportOutputListener,
  ) : ProblemReporter {
    /**
     * Duplicates are detected by the formatted text, which includes location and severity. Access
     * to the set is synchronized on the set itself.
     */
    private val seen = mutableSetOf<String>()

    /**
     * Because hasErrors is delegated, suppressed duplicates still count through the wrapped
     * reporter.
     */
    override val hasErrors: Boolean
      get() = reporter.hasErrors

    override fun report(
      id: String,
      severity: Severity,
      message: String,
      cause: Throwable?,
      location: ProblemLocation?,
      detail1: Any?,
      detail2: Any?,
    ) {
      // The report is forwarded before the duplicate check, so the wrapped reporter sees every
      // report, repeats included.
      reporter.report(id, severity, message, cause, location, detail1, detail2)
      val text = DefaultProblemReporter.formatMessage(location, severity, message)
      if (!synchronized(seen) { seen.add(text) }) return
      // FATAL goes to the error callback together with ERROR.
      if (severity == Severity.ERROR || severity == Severity.FATAL) {
        listener.onNewErrorMessage(text)
      } else {
        listener.onNewMessage(text)
      }
    }
  }
}
