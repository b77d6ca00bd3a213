/*
 * Models a build project: it holds settings, per-source-set dependency declarations and registered
 * task producers, and turns them into classpath files. resolve walks compile or runtime
 * declarations through projectResolver into module class directories plus external files from
 * dependencyResolver, caches the result per source set and runtime flag, and records which
 * producer tasks must run first. resolveRuntime walks runtime declarations to packaged module jars
 * and also collects the projects involved. Failures are gathered and thrown together as one
 * IllegalArgumentException. No cache here is ever cleared, so declarations must be complete before
 * the first resolution for a key.
 */
package org.melrator.core.model

import com.android.tools.lightbuild.internal.api.AppliedPlugin
import com.android.tools.lightbuild.internal.api.ExtensionContainer
import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.TargetManager
import com.android.tools.lightbuild.internal.api.TaskContainer
import com.android.tools.lightbuild.internal.api.TestSuite
import com.android.tools.lightbuild.internal.api.artifacts.DependencyResolutionResult
import com.android.tools.lightbuild.internal.api.artifacts.DependencyResolver
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.ResolvedModule
import java.io.File
import java.util.logging.Level
import java.util.logging.Logger
import org.melrator.core.lifecycle.TargetManagerImpl

class DefaultProject(
    override val parent: Project?,
    override val name: String,
    override val projectDir: File,
    override val targetManager: TargetManager = TargetManagerImpl(),
    override val targetPath: String = LumePaths.toFileSystemPath(name)
) : Project {
    private val logger = Logger.getLogger(DefaultProject::class.java.name)
    override var group: String = ""
    override var version: Any = "unspecified"
    /**
     * These three defaults are read from the parent once, at construction; later changes on the
     * parent do not reach this project.
     */
    override var lightbuildVersion: String? = parent?.lightbuildVersion
    override var kotlinVersion: String = parent?.kotlinVersion ?: "2.3.20"
    override var jvmTarget: Int = parent?.jvmTarget ?: 8
    /**
     * Strips whitespace and one layer of surrounding quotes, e.g. version " '1.2' " trims to
     * "'1.2'", the double-quote step leaves it, the single-quote step gives "1.2"; runtime jar
     * names use this value.
     */
    override val unquotedVersion: String
        get() = version.toString().trim().removeSurrounding("\"").removeSurrounding("'").trim()

    override val buildDir: File
        get() = File(projectDir, "build")

    /**
     * Keyed by source set name; each entry's id and its compile, runtime and exported flags drive
     * both resolution walks below.
     */
    override val dependencies: MutableMap<String, MutableList<Project.ProjectDependency>> = mutableMapOf()

    override var type: String? = null
    override var platform: String? = null
    override var optionalFeatures: List<String> = emptyList()
    /**
     * Appended to by registerBuildTypeFallbacks; as a list it keeps duplicates and insertion
     * order.
     */
    val buildTypeFallbacks = mutableListOf<String>()
    override val appliedPlugins = mutableListOf<AppliedPlugin>()

    override val testSuites = mutableMapOf<String, TestSuite>()

    private val taskContainer = DefaultTaskContainer()
    private val extensionContainer = DefaultExtensionContainer()

    override val tasks: TaskContainer get() = taskContainer
    override val extensions: ExtensionContainer get() = extensionContainer

    lateinit var dependencyResolver: DependencyResolver
    
    /**
     * Checked before resolving so a missing resolver fails with a clear IllegalStateException
     * instead of a lateinit access error.
     */
    val isDependencyResolverInitialized: Boolean
        get() = ::dependencyResolver.isInitialized
    
    /**
     * Maps a normalized module name to its project, or null, which is reported as an unresolved
     * dependency.
     */
    lateinit var projectResolver: (String) -> Project?

    private val resolveCache = java.util.concurrent.ConcurrentHashMap<String, ResolveResult>()
    /**
     * Keyed by source set name only, since runtime resolution has no compile variant.
     */
    private val resolveRuntimeCache = java.util.concurrent.ConcurrentHashMap<String, Project.ResolvedRuntime>()
    /**
     * Filled only as a side effect of computeResolve under keys like "main-false", so
     * getProducerTasks returns empty until resolve has run for that source set and flag.
     */
    private val resolvedProducerTasks = java.util.concurrent.ConcurrentHashMap<String, MutableSet<String>>()
    /**
     * Keyed by target; resolution here reads the "main" and "testFixtures" entries of dependency
     * projects.
     */
    private val outgoingProducers = java.util.concurrent.ConcurrentHashMap<String, MutableSet<Project.TaskProducer>>()

    override fun getProducerTasks(sourceSetName: String, isRuntime: Boolean): Set<String> =
        resolvedProducerTasks["$sourceSetName-$isRuntime"] ?: emptySet()

    override fun registerOutgoingProducer(target: String, producer: Project.TaskProducer) {
        outgoingProducers.computeIfAbsent(target) { mutableSetOf() }.add(producer)
    }

    override fun getOutgoingProducers(target: String): Set<Project.TaskProducer> =
        outgoingProducers[target] ?: emptySet()

    // Resolved module for this project; null when none has been set.
    var resolveModule: ResolvedModule? = null

    /**
     * Unresolved entries are cached along with files, so every later call for the same key throws
     * the same error again.
     */
    override fun resolve(sourceSetName: String, isRuntime: Boolean): List<File> {
        val unresolvedDeps = mutableListOf<UnresolvedDependency>()
        val result = resolveInternal(sourceSetName, isRuntime, unresolvedDeps)

        if (unresolvedDeps.isNotEmpty()) {
            val errorDetails = unresolvedDeps.joinToString("\n") { 
                "  - module: '${it.moduleName}', classpath: '${it.scope}', dependency: '${it.dependencyString}'"
            }
            throw IllegalArgumentException("Failed to resolve the following project dependencies:\n$errorDetails")
        }

        return result
    }

    private fun resolveInternal(sourceSetName: String, isRuntime: Boolean, unresolvedDeps: MutableList<UnresolvedDependency>): List<File> {
        val key = "$sourceSetName-$isRuntime"
        val cachedResult = resolveCache.getOrPut(key) {
            val localUnresolved = mutableListOf<UnresolvedDependency>()
            val files = computeResolve(sourceSetName, isRuntime, localUnresolved)
            ResolveResult(files, localUnresolved)
        }
        // Cached unresolved entries are copied into the caller's list on every call, not only on
        // the first computation.
        unresolvedDeps.addAll(cachedResult.unresolved)
        return cachedResult.files
    }

    override fun registerBuildTypeFallbacks(buildTypeFallbacks: Collection<String>) {
        this.buildTypeFallbacks.addAll(buildTypeFallbacks)
    }

    /**
     * Internal computation of dependency resolution with transitive expansion.
     */
    private fun computeResolve(sourceSetName: String, isRuntime: Boolean, unresolvedDeps: MutableList<UnresolvedDependency>): List<File> {
        // Same key format as resolveInternal, used to file the producer tasks found below.
        val key = "$sourceSetName-$isRuntime"
        
        // 1. Gather all scope IDs (strings) transitively from project and sub-modules
        val scopeDeps = mutableListOf<String>()
        // Pairs a project with a source set so cycles and diamond dependencies stop, and each pair
        // contributes its declarations once.
        val visited = mutableSetOf<Pair<DefaultProject, String>>()

        /**
         * Recursive expansion of dependencies handling:
         * - Compile transitivity: project -> compile -> subproject (only subproject's 'main')
         * - Runtime transitivity: project -> runtime -> subproject (subproject 'main' + its 'runtime' deps)
         */
        fun collectDeps(project: DefaultProject, targetSourceSet: String, filterExported: Boolean) {
            if (!visited.add(project to targetSourceSet)) return
            val list = project.dependencies[targetSourceSet] ?: return

            for (dep in list) {
                // Below the root, only exported dependencies of a sub-module are followed on the
                // compile classpath (runtime follows all); the root's own set is collected unfiltered.
                if (filterExported && !isRuntime && !dep.exported) continue
                
                // Runtime follows every runtime-flagged dependency into the target's "main" set;
                // the filterExported check above never applies in this mode.
                if (isRuntime) {
                    if (dep.runtime) {
                        scopeDeps.add(dep.id)
                        if (LumePaths.isModuleReference(dep.id)) {
                            // The sub-project's own resolver is used; a result that is not a
                            // DefaultProject is not walked further, but its id stays in scopeDeps
                            // and is classified below.
                            val resolvedProject = project.projectResolver(LumePaths.normalizeModuleName(dep.id)) as? DefaultProject
                            if (resolvedProject != null) {
                                collectDeps(resolvedProject, "main", true)
                            }
                        }
                    }
                } else {
                    // Compile mode descends into a module's "main" set, where only exported
                    // compile dependencies are then kept.
                    if (dep.compile) {
                        scopeDeps.add(dep.id)
                        if (LumePaths.isModuleReference(dep.id)) {
                            val resolvedProject = project.projectResolver(LumePaths.normalizeModuleName(dep.id)) as? DefaultProject
                            if (resolvedProject != null) {
                                collectDeps(resolvedProject, "main", true)
                            }
                        }
                    }
                }
            }
        }

        // The root source set is collected unfiltered, so all its own compile or runtime entries
        // count.
        collectDeps(this, sourceSetName, false)
        
        // Returning here before the resolver check lets a project with no declarations resolve
        // without a dependencyResolver.
        if (scopeDeps.isEmpty()) return emptyList()

        if (!isDependencyResolverInitialized) {
            throw IllegalStateException("DependencyResolver not initialized")
        }

        // 2. Separate external coordinates from local module references
        val externalDeps = mutableListOf<String>()
        val projectDeps = mutableListOf<File>()

        // scopeDeps may hold the same id from several projects; duplicate files are removed at the
        // end.
        for (dep in scopeDeps) {
            // A wrapper "testFixtures(X)" yields inner "X"; substringBeforeLast keeps any
            // parentheses inside X.
            if (dep.startsWith("testFixtures(") && dep.endsWith(")")) {
                val inner = dep.substringAfter("testFixtures(").substringBeforeLast(")")
                if (LumePaths.isModuleReference(inner)) {
                    val targetPath = LumePaths.normalizeModuleName(inner)
                    val resolvedProject = projectResolver(targetPath)
                    if (resolvedProject != null) {
                        val producers = resolvedProject.getOutgoingProducers("testFixtures")
                        // Registered "testFixtures" producers supply both the output directories
                        // and the task names to run; otherwise the conventional Kotlin
                        // testFixtures class directory and compile task are assumed.
                        if (producers.isNotEmpty()) {
                            producers.forEach { 
                                projectDeps.add(it.outputDir)
                                // Use consistent key format and store the FULL qualified task name
                                val taskDep = LumePaths.getQualifiedTaskName(resolvedProject, it.taskName)
                                resolvedProducerTasks.computeIfAbsent(key) { mutableSetOf() }.add(taskDep)
                            }
                        } else {
                            File(resolvedProject.buildDir, "classes/kotlin/testFixtures").let { projectDeps.add(it) }
                            // Use consistent key format and store the FULL qualified task name
                            val taskDep = LumePaths.getQualifiedTaskName(resolvedProject, "compileTestFixturesKotlin")
                            resolvedProducerTasks.computeIfAbsent(key) { mutableSetOf() }.add(taskDep)
                        }
                        // The resources directory is added only if it exists at resolution time.
                        File(resolvedProject.projectDir, "src/testFixtures/resources").let { if (it.exists()) projectDeps.add(it) }
                    } else {
                        // The report names this root project and source set even when the entry
                        // came from a transitive module.
                        unresolvedDeps.add(UnresolvedDependency(name, sourceSetName, dep))
                    }
                } else {
                    // A wrapper around a non-module id is passed whole, wrapper included, to the
                    // external resolver.
                    externalDeps.add(dep)
                }
                continue
            }

            if (LumePaths.isModuleReference(dep)) {
                val targetPath = LumePaths.normalizeModuleName(dep)
                val resolvedProject = projectResolver(targetPath)
                if (resolvedProject != null) {
                    val producers = resolvedProject.getOutgoingProducers("main")
                    // Same choice as for test fixtures, but for the target's "main" producers,
                    // class directory and compileKotlin task.
                    if (producers.isNotEmpty()) {
                        producers.forEach { 
                            projectDeps.add(it.outputDir)
                            // Use consistent key format and store the FULL qualified task name
                            val taskDep = LumePaths.getQualifiedTaskName(resolvedProject, it.taskName)
                            resolvedProducerTasks.computeIfAbsent(key) { mutableSetOf() }.add(taskDep)
                        }
                    } else {
                        // Fallback for projects that haven't registered producers
                        File(resolvedProject.buildDir, "classes/kotlin/main").let { projectDeps.add(it) }
                        val taskDep = LumePaths.getQualifiedTaskName(resolvedProject, "compileKotlin")
                        resolvedProducerTasks.computeIfAbsent(key) { mutableSetOf() }.add(taskDep)
                    }
                    File(resolvedProject.projectDir, "src/main/resources").let { if (it.exists()) projectDeps.add(it) }
                } else {
                    unresolvedDeps.add(UnresolvedDependency(name, sourceSetName, dep))
                }
                continue
            }

            externalDeps.add(dep)
        }

        // 3. Delegate resolution of external coordinates to the dependency resolver
        val resolvedResult = if (externalDeps.isNotEmpty()) {
            dependencyResolver.resolve(externalDeps, sourceSetName, isRuntime)
        } else {
            DependencyResolutionResult(emptyList())
        }

        resolvedResult.unresolved.forEach {
            unresolvedDeps.add(UnresolvedDependency(name, sourceSetName, it))
        }

        // Module outputs come before external files, and distinct keeps each file's first
        // position.
        return (projectDeps + resolvedResult.files).distinct()
    }

    /**
     * getOrPut stores nothing when the block throws, so a failed runtime resolution is recomputed
     * on the next call, unlike resolve.
     */
    override fun resolveRuntime(sourceSetName: String): Project.ResolvedRuntime {
        return resolveRuntimeCache.getOrPut(sourceSetName) {
            val allFiles = mutableSetOf<File>()
            val allProjects = mutableSetOf<Project>()

            logger.log(Level.FINE, "Resolving runtime for {0} sourceSet {1}", arrayOf<Any>(name, sourceSetName))

            val unresolvedDeps = mutableListOf<UnresolvedDependency>()
            // A fresh visited set per top-level call; the recursion shares it along with the
            // result sets.
            resolveRuntimeInternal(sourceSetName, allFiles, allProjects, mutableSetOf(), unresolvedDeps)

            if (unresolvedDeps.isNotEmpty()) {
                val errorDetails = unresolvedDeps.joinToString("\n") { 
                    "  - module: '${it.moduleName}', classpath: '${it.scope}', dependency: '${it.dependencyString}'"
                }
                throw IllegalArgumentException("Failed to resolve the following project dependencies:\n$errorDetails")
            }

            // allFiles is an insertion-ordered set, so the list keeps discovery order without
            // duplicates.
            Project.ResolvedRuntime(allFiles.toList(), allProjects)
        }
    }

    /**
     * Unlike computeResolve, this path points at packaged jars in build/libs rather than class
     * directories. Like it, it follows every runtime dependency without filtering by exported.
     */
    private fun resolveRuntimeInternal(sourceSetName: String, result: MutableSet<File>, projects: MutableSet<Project>, visited: MutableSet<Pair<Project, String>>, unresolvedDeps: MutableList<UnresolvedDependency>) {
        // A testFixtures dependency visits both "main" and "testFixtures" of its target, each only
        // once per walk.
        if (!visited.add(this to sourceSetName)) return

        logger.log(Level.FINE, "  - {0} in sourceSet {1}", arrayOf<Any>(name, sourceSetName))

        // Track all "runtime" deps recursively, resolving project deps to their JARs
        dependencies[sourceSetName]?.let { list ->
            val scopeDeps = list.filter { it.runtime }.map { it.id }
            val externalDeps = mutableListOf<String>()
            
            for (dep in scopeDeps) {
                if (dep.startsWith("testFixtures(") && dep.endsWith(")")) {
                    val inner = dep.substringAfter("testFixtures(").substringBeforeLast(")")
                    if (LumePaths.isModuleReference(inner)) {
                        val targetPath = LumePaths.normalizeModuleName(inner)
                        val resolvedProject = projectResolver(targetPath)
                        // A non-null result that is not a DefaultProject is neither added nor
                        // reported.
                        if (resolvedProject is DefaultProject) {
                            val safeName = LumePaths.getSafeArtifactName(resolvedProject)
                            // E.g. safe name "core" and version "1.0" give
                            // build/libs/testFixtures/core-1.0-test-fixtures.jar; the file is not
                            // checked for existence.
                            val jarFile = File(resolvedProject.buildDir, "libs/testFixtures/${safeName}-${resolvedProject.unquotedVersion}-test-fixtures.jar")
                            logger.log(Level.FINE, "    - TestFixtures dep: {0} -> {1}", arrayOf<Any>(resolvedProject.name, jarFile))
                            result.add(jarFile)
                            projects.add(resolvedProject)
                            
                            // Transitively resolve runtime for both main and testFixtures source sets
                            resolvedProject.resolveRuntimeInternal("main", result, projects, visited, unresolvedDeps)
                            resolvedProject.resolveRuntimeInternal("testFixtures", result, projects, visited, unresolvedDeps)
                        } else if (resolvedProject == null) {
                            unresolvedDeps.add(UnresolvedDependency(name, sourceSetName, dep))
                        }
                    } else {
                        externalDeps.add(dep)
                    }
                    continue
                }

                if (LumePaths.isModuleReference(dep)) {
                    val targetPath = LumePaths.normalizeModuleName(dep)
                    val resolvedProject = projectResolver(targetPath)
                    if (resolvedProject is DefaultProject) {
                        val safeName = LumePaths.getSafeArtifactName(resolvedProject)
                        // E.g. safe name "core" and version "1.0" give build/libs/core-1.0.jar
                        // under the target's build directory.
                        val jarFile = File(resolvedProject.buildDir, "libs/${safeName}-${resolvedProject.unquotedVersion}.jar")
                        logger.log(Level.FINE, "    - Project dep: {0} -> {1}", arrayOf<Any>(resolvedProject.name, jarFile))
                        result.add(jarFile)
                        projects.add(resolvedProject)
                        // Transitive runtime dependencies of other modules are hoisted here
                        resolvedProject.resolveRuntimeInternal("main", result, projects, visited, unresolvedDeps)
                    } else if (resolvedProject == null) {
                        unresolvedDeps.add(UnresolvedDependency(name, sourceSetName, dep))
                    }
                } else {
                    externalDeps.add(dep)
                }
            }

            // External coordinates are resolved once per visited project and source set, always in
            // runtime mode, instead of batched across the walk.
            if (externalDeps.isNotEmpty()) {
                val resolved = dependencyResolver.resolve(externalDeps, sourceSetName, true)
                logger.log(Level.FINE, "    - Resolved external deps in {0} ({1}): {2} -> {3} jars", arrayOf<Any>(name, sourceSetName, externalDeps.size, resolved.files.size))
                resolved.unresolved.forEach {
                    unresolvedDeps.add(UnresolvedDependency(name, sourceSetName, it))
                }
                result.addAll(resolved.files)
            }
        }
    }

    /**
     * Resolves one coordinate without a source set and is not cached; any unresolved entry makes
     * the whole call throw.
     */
    override fun resolveArtifact(coordinates: String): List<File> {
        if (!isDependencyResolverInitialized) {
            throw IllegalStateException("DependencyResolver not initialized")
        }
        val res = dependencyResolver.resolve(listOf(coordinates))
        if (res.unresolved.isNotEmpty()) {
            throw IllegalArgumentException("Failed to resolve artifact: ${res.unresolved}")
        }
        return res.files
    }

    /**
     * Batch form of resolveArtifact, with the same uncached all-or-nothing behaviour.
     */
    override fun resolveArtifacts(coordinates: Iterable<String>): List<File> {
        if (!isDependencyResolverInitialized) {
            throw IllegalStateException("DependencyResolver not initialized")
        }
        val res = dependencyResolver.resolve(coordinates)
        if (res.unresolved.isNotEmpty()) {
            throw IllegalArgumentException("Failed to resolve artifacts: ${res.unresolved}")
        }
        return res.files
    }

    /**
     * Keeps the unresolved list next to the files so a cached failure resurfaces on each resolve
     * call.
     */
    private data class ResolveResult(
        val files: List<File>,
        val unresolved: List<UnresolvedDependency>
    )
}
