/*
 * Generates the resolved-dependency lock files for the modules under a project directory. main
 * loads dependency extractors from the plugins on the class path, then runs generateLocks on the
 * default dispatcher. generateLocks parses the arguments and discovers modules from the project
 * root, keeping only those inside the requested directory. It builds a graph of local module
 * dependencies as atomic in-degrees plus dependent lists, rejects cycles, then seeds an unlimited
 * channel and hands it to launchModuleWorkers with shared state: in-degrees, an error flag, a
 * processed count, a terminal lock and the list of updated locks. LocalReporter and the listener
 * factory keep problem output from interleaving with the progress display.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.LumeColor
import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.dsl.VersionCatalogConfig
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import com.android.tools.lightbuild.internal.api.toLumeText
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.plugin.PluginManager
import com.android.tools.lightbuild.private_.api.progress.LumeProgress
import com.android.tools.lightbuild.private_.api.progress.ResolutionProgressListener
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository

object LockGeneratorMain {
  private val logger = Logger.getLogger(LockGeneratorMain::class.java.name)

  @JvmStatic
  fun main(args: Array<String>) {
    // "--plain" may appear anywhere; it stays in the args passed to generateLocks, whose option
    // loop skips it as an unknown argument.
    val isPlain = args.contains("--plain")
    val terminal = createLumeTerminal(isPlain)
    terminal.addCursorResetShutdownHook(isPlain)

    // The dependency extractors come from the plugins on this program's class path. A module that
    // no plugin handles stops the run before any lock is written.
    val reporter = DefaultProblemReporter()
    // The first argument is taken as the project directory. With no arguments the map stays null,
    // and generateLocks then reports the usage error.
    val extractors = args.firstOrNull()?.let { loadDependencyExtractors(File(it).absoluteFile.normalize(), reporter) }
    // Run the lock generation on the default dispatcher
    val exitCode = if (reporter.hasErrors) 1 else runBlocking(Dispatchers.Default) {
      generateLocks(args, terminal, reporter, extractors ?: emptyMap())
    }
    // Only a failing run calls exitProcess; a zero code returns from main normally.
    if (exitCode != 0) {
      exitProcess(exitCode)
    }
  }

  @JvmStatic
  @JvmOverloads
  fun generateLocks(
    args: Array<String>,
    terminal: LumeTerminal? = null,
    reporter: ProblemReporter = DefaultProblemReporter(),
    extractors: Map<File, List<DependencyExtractor>> = emptyMap(),
  ): Int {
    if (args.isEmpty()) {
      reporter.report(
        "LockGeneratorUsage",
        Severity.ERROR,
        "Usage: LockGeneratorMain <project-dir> [--cache <cache-dir>]",
      )
      return 1
    }

    val projectDir = File(args[0]).absoluteFile.normalize()
    if (!projectDir.exists() || !projectDir.isDirectory) {
      reporter.report(
        "LockGeneratorUsage",
        Severity.ERROR,
        "Project directory does not exist: ${projectDir.absolutePath}",
      )
      return 1
    }

    // Parse optional --cache argument
    var cacheDir: File? = null
    // Options start after args[0], the project directory. A trailing "--cache" with no value is
    // skipped, and a later "--cache" overrides an earlier one. Example: ["p", "--cache", "c",
    // "--plain"] sets cacheDir to c at i=1, jumps to i=3, then skips "--plain".
    var i = 1
    while (i < args.size) {
      when (args[i]) {
        "--cache" -> {
          if (i + 1 < args.size) {
            cacheDir = File(args[i + 1])
            i += 2
          } else {
            i++
          }
        }

        else -> i++
      }
    }

    // 1. Discover modules
    terminal?.println("Generating resolved dependencies for path ${projectDir.absolutePath}...")
    // This affects only this object's logger, hiding its messages below WARNING.
    logger.level = Level.WARNING

    val rootDir = findRootDir(projectDir)

    val allDiscovered = YamlParser.discoverModuleDirs(rootDir, reporter)
    // Discovery runs from the project root, but only modules inside projectDir are locked.
    // Path.startsWith compares whole name elements, so /w/ab is not treated as inside /w/a.
    val moduleDirs =
      allDiscovered.filter {
        it.canonicalFile.toPath().startsWith(projectDir.canonicalFile.toPath())
      }

    // An empty selection counts as success, not as an error.
    if (moduleDirs.isEmpty()) {
      terminal?.println("No Lume modules discovered in ${projectDir.absolutePath}.")
      return 0
    }

    // Base context for dependency resolution
    val baseResolutionContext =
      LockfileUpdater.createResolutionContext(
        rootDir,
        reporter,
        cacheDir,
        mode = LockfileUpdater.UpdateMode.EXPLICIT,
      )

    // 2. Build dependency graph
    val (inDegrees, dependents) = buildModuleGraph(moduleDirs, rootDir, reporter, extractors, baseResolutionContext.versionCatalog)

    // 3. Detect circular dependencies
    var cycleCheckCount = 0
    // Kahn's algorithm runs on a plain copy of the counts, so the shared AtomicIntegers keep their
    // starting values for the workers. Example: A depends on B and B depends on A; both start at
    // 1, the queue starts empty, the count stays 0, and 0 < 2 reports a cycle.
    val tempInDegrees = inDegrees.mapValues { it.value.get() }.toMutableMap()
    val queue = ArrayDeque(tempInDegrees.filter { it.value == 0 }.keys)
    while (queue.isNotEmpty()) {
      val u = queue.removeFirst()
      cycleCheckCount++
      dependents[u]?.forEach { v ->
        val deg = (tempInDegrees[v] ?: 0) - 1
        tempInDegrees[v] = deg
        if (deg == 0) queue.add(v)
      }
    }

    if (cycleCheckCount < moduleDirs.size) {
      // Modules whose count never reached zero are named, sorted: members of a cycle and any
      // module depending on one.
      val cycleModules =
        inDegrees.keys
          .filter { (tempInDegrees[it] ?: 0) > 0 }
          .map { it.name }
          .sorted()
      reporter.report(
        "CircularDependency",
        Severity.ERROR,
        "Circular dependency detected between modules: ${cycleModules.joinToString()}",
      )
      return 1
    }

    // 4. Parallel dependency resolution
    val readyChannel = Channel<File>(Channel.UNLIMITED)
    // Seeds the channel with modules that have no local dependencies. The channel is unlimited, so
    // trySend cannot fail here. Every other module must enter the channel through runModuleWorker,
    // which uses the shared atomic in-degrees.
    inDegrees.filter { it.value.get() == 0 }.keys.forEach { readyChannel.trySend(it) }

    // The next four values are shared by all workers; terminalLock also serializes reporter output
    // against progress redraws.
    val hasProcessingErrors = AtomicBoolean(false)
    val processedCount = AtomicInteger(0)
    val terminalLock = Any()
    val updatedLocks = mutableListOf<String>()

    val progress = terminal?.createProgress()
    // The bar's total is the number of selected modules.
    val overallTask = progress?.addBar("Resolving modules...", moduleDirs.size.toLong())
    progress?.refresh()

    try {
      // coroutineScope returns only after every child launched in it has finished; a failing child
      // cancels its siblings and surfaces here as the caught exception.
      runBlocking {
        coroutineScope {
          launchModuleWorkers(
            readyChannel,
            reporter,
            terminalLock,
            progress,
            hasProcessingErrors,
            terminal,
            baseResolutionContext,
            extractors,
            dependents,
            processedCount,
            moduleDirs,
            updatedLocks,
            inDegrees,
            overallTask,
          )
        }
      }
    } catch (e: Exception) {
      // Exceptions from resolution are printed and not rethrown; they fail the run through the
      // error flag checked below.
      terminal?.println("Dependency resolution exception: $e".toLumeText(LumeColor.RED))
      hasProcessingErrors.set(true)
    } finally {
      // Stopped in finally, so the progress display ends on both success and failure.
      progress?.stop()
    }

    // Errors reported through the reporter also fail the run, even when no worker raised an
    // exception.
    if (hasProcessingErrors.get() || reporter.hasErrors) {
      return 1
    }

    // 5. Print results
    printResults(updatedLocks, terminal)
    return 0
  }

  /**
   * Walks from projectDir up through its parents to the first directory holding
   * project.lightbuild.yaml, falling back to projectDir. Example: /w/app/lib with
   * /w/project.lightbuild.yaml gives /w.
   */
  private fun findRootDir(projectDir: File): File =
    generateSequence(projectDir) { it.parentFile }
      .firstOrNull { File(it, "project.lightbuild.yaml").exists() } ?: projectDir

  /**
   * Finds the modules of the project holding [projectDir] as generateLocks does, and asks the
   * platform plugin of each (by its platform and type) for its dependency extractors, keyed by the
   * module's lightbuild.yaml. A module with no matching plugin is reported and gets none; problems
   * of the files themselves are left to generateLocks, which reports them.
   */
  internal fun loadDependencyExtractors(
    projectDir: File,
    reporter: ProblemReporter,
  ): Map<File, List<DependencyExtractor>> {
    // Plugins are looked up through this class's class loader, so they must be on this program's
    // class path.
    val pluginManager = PluginManager(LockGeneratorMain::class.java.classLoader, reporter = reporter)
    // Problems found while discovering and parsing go to this silent reporter. They are not
    // printed twice, and they do not set the hasErrors that main checks.
    val quiet = object : DefaultProblemReporter() {
      override fun printMessage(id: String, severity: Severity, msg: String, cause: Throwable?) {}
    }
    return YamlParser.discoverModuleDirs(findRootDir(projectDir), quiet).associate { dir ->
      val moduleFile = File(dir, "lightbuild.yaml")
      val config = YamlParser.parseModule(moduleFile, quiet)?.first
      // A module that fails to parse has no config, so it gets no plugin and an empty extractor
      // list.
      val plugin = config?.let { pluginManager.getPlatformPluginFor(dir.name, it.platform, it.type, reporter) }
      // The key is the module's lightbuild.yaml file, built the same way buildModuleGraph builds
      // its lookup key.
      moduleFile to (plugin?.let { pluginManager.getDependencyExtractors(it, reporter = reporter) } ?: emptyList())
    }
  }

  private fun printResults(updatedLocks: List<String>, terminal: LumeTerminal?) {
    if (updatedLocks.isEmpty()) {
      terminal?.println("All resolved dependencies were already up to date.")
    } else {
      // Example: one update prints "1 resolved dependencies file was updated:", three print "3
      // resolved dependencies files were updated:".
      val s = if (updatedLocks.size == 1) "" else "s"
      val wasWere = if (updatedLocks.size == 1) "was" else "were"
      terminal?.println(
        "${updatedLocks.size} resolved dependencies file$s $wasWere updated:"
      )
      // Sorted so the listing does not depend on the order in which workers finished.
      updatedLocks.sorted().forEach { terminal?.println("- $it") }
    }
    terminal?.println("Dependency resolution complete.".toLumeText(LumeColor.GREEN))
  }

  /**
   * Returns in-degrees (the number of distinct local modules each module depends on) and the
   * reverse edges from each dependency to its dependents. Callers pass the project root as
   * projectDir, so module names are relative to the root.
   */
  private fun buildModuleGraph(
    moduleDirs: List<File>,
    projectDir: File,
    reporter: ProblemReporter,
    extractors: Map<File, List<DependencyExtractor>> = emptyMap(),
    versionCatalog: VersionCatalogConfig? = null,
  ): Pair<Map<File, AtomicInteger>, Map<File, List<File>>> {
    val fileToModuleName = mutableMapOf<File, String>()
    val moduleNameToFile = mutableMapOf<String, File>()
    for (dir in moduleDirs) {
      // Module names come from paths relative to the project root with forward slashes, so the
      // same name results on every platform. A dependency on a module outside the requested
      // directory finds no entry here and is not an edge.
      val relPath = projectDir.toPath().relativize(dir.toPath()).toString().replace('\\', '/')
      val name = LumePaths.normalizeModuleName(relPath)
      fileToModuleName[dir] = name
      // If two directories normalize to the same name, the later one replaces the earlier one
      // here.
      moduleNameToFile[name] = dir
    }

    val inDegrees = mutableMapOf<File, AtomicInteger>()
    val dependents = mutableMapOf<File, MutableList<File>>() // dependency -> dependents

    for (dir in moduleDirs) {
      val moduleFile = File(dir, "lightbuild.yaml")
      val depDirs = mutableListOf<File>()
      // A directory without lightbuild.yaml still gets an entry, with in-degree 0.
      if (moduleFile.exists()) {
        // A module whose file fails to parse is skipped entirely and gets no in-degree entry.
        val result = YamlParser.parseModule(moduleFile, reporter) ?: continue

        val moduleExtractors = extractors[moduleFile] ?: emptyList()
        val allDeps = YamlParser.extractAllDependencies(result.second, moduleExtractors, versionCatalog)

        // Ids are deduplicated across all scopes. An id with no module reference, or a reference
        // to no selected module, adds no edge.
        allDeps.values.flatten().map { it.id }.distinct().forEach { depRef ->
          val normRef = LumePaths.extractModuleReference(depRef)
          if (normRef != null) {
            val matchingDir = moduleNameToFile[normRef]
            if (matchingDir != null) {
              depDirs.add(matchingDir)
            }
          }
        }
      }

      // Deduplication keeps each in-degree equal to the number of dependents-list entries that
      // point at the module. Otherwise the count could never fall to zero. Example: A lists B in
      // two scopes, giving in-degree 1 and dependents[B] = [A].
      val distinctDepDirs = depDirs.distinct()
      inDegrees[dir] = AtomicInteger(distinctDepDirs.size)
      // Edges are stored in reverse, so a finished module can find the dependents whose counts it
      // must decrement.
      distinctDepDirs.forEach { depDir -> dependents.getOrPut(depDir) { mutableListOf() }.add(dir) }
    }
    return inDegrees to dependents
  }

  /**
   * Forwards every problem to the parent reporter and records locally whether any was ERROR or
   * FATAL.
   */
  internal class LocalReporter(
    private val parentReporter: ProblemReporter,
    private val terminalLock: Any,
    private val progress: LumeProgress?,
  ) : ResolutionListener {
    override var hasErrors = false

    override fun report(
      id: String,
      severity: Severity,
      message: String,
      cause: Throwable?,
      location: ProblemLocation?,
      detail1: Any?,
      detail2: Any?,
    ) {
      if (severity == Severity.ERROR || severity == Severity.FATAL) {
        hasErrors = true
      }
      // The progress display is cleared before the message and redrawn after it, under the shared
      // lock, so output from concurrent workers does not interleave with the bars.
      synchronized(terminalLock) {
        progress?.clear()
        parentReporter.report(id, severity, message, cause, location, detail1, detail2)
        progress?.refresh()
      }
    }
  }

  /**
   * Creates a factory of resolution listeners. Without a terminal the local reporter is used as is;
   * otherwise events go to a terminal progress listener while errors are also tracked by the local
   * reporter.
   */
  internal fun createListenerFactory(
    terminal: LumeTerminal?,
    localReporter: ResolutionListener,
  ): (String?) -> ResolutionListener {
    // Without a terminal, every scope gets the same localReporter instance.
    if (terminal == null) return { localReporter }

    // Each call builds a fresh progress listener labelled per scope. Example: scope "test" gives "
    // Resolving test...", and a null scope gives "  Resolving...".
    return { scope ->
      val scopeStr = if (scope != null) " $scope" else ""
      val progressListener =
        ResolutionProgressListener(
          terminal,
          "  Resolving$scopeStr...",
          null,
          localReporter,
        )
      // localReporter is also given to the progress listener; the forwarder consults it only for
      // hasErrors.
      ForwardingResolutionListener(localReporter, progressListener)
    }
  }

  /**
   * Sends every report and event to secondary only; main contributes solely to hasErrors.
   */
  private class ForwardingResolutionListener(
    private val main: ResolutionListener,
    private val secondary: ResolutionListener,
  ) : ResolutionListener {
    /**
     * True if either listener has seen an error.
     */
    override val hasErrors: Boolean
      get() = main.hasErrors || secondary.hasErrors

    override fun report(
      id: String,
      severity: Severity,
      message: String,
      cause: Throwable?,
      location: ProblemLocation?,
      detail1: Any?,
      detail2: Any?,
    ) {
      // main is not called here; problems reach it only through whatever secondary does with them.
      secondary.report(id, severity, message, cause, location, detail1, detail2)
    }

    override fun onResolutionStarted(totalDependencies: Int) =
      secondary.onResolutionStarted(totalDependencies)

    override fun onResolutionProgress(resolvedCount: Int, totalCount: Int) =
      secondary.onResolutionProgress(resolvedCount, totalCount)

    override fun onDependencyResolved(coordinate: MavenCoordinate, version: String) =
      secondary.onDependencyResolved(coordinate, version)

    override fun onDownloadStarted(
      coordinate: MavenCoordinate,
      version: String,
      fileName: String,
      repository: MavenRepository,
    ) = secondary.onDownloadStarted(coordinate, version, fileName, repository)

    override fun onDownloadProgress(
      coordinate: MavenCoordinate,
      version: String,
      fileName: String,
      bytesDownloaded: Long,
      totalBytes: Long,
    ) = secondary.onDownloadProgress(coordinate, version, fileName, bytesDownloaded, totalBytes)

    override fun onDownloadCompleted(coordinate: MavenCoordinate, version: String, fileName: String) =
      secondary.onDownloadCompleted(coordinate, version, fileName)

    override fun onDownloadFailed(
      coordinate: MavenCoordinate,
      version: String,
      fileName: String,
      error: Exception,
    ) = secondary.onDownloadFailed(coordinate, version, fileName, error)

    /**
     * Like every event above, completion goes only to secondary.
     */
    override fun onResolutionCompleted(resolvedCount: Int) = secondary.onResolutionCompleted(resolvedCount)
  }
}
