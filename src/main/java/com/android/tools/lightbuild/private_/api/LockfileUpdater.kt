/*
 * Regenerates and checks each module's resolved.deps lockfile from the dependencies declared in
 * its lightbuild.yaml. createResolutionContext reads the nearest project.lightbuild.yaml once and
 * builds a LockfileUpdateContext that callers pass to every updateLockfile call. That context
 * holds the repositories, a shared core resolver, the toolchain versions, the version catalog and
 * a lockfile cache. updateLockfile parses the module and resolves external coordinates per source
 * set. It then folds in the lockfiles of the local modules it depends on, builds flagged
 * references with SourceSetLockBuilder, and lets writeAndVerifyLockfile compare, report or write
 * according to UpdateMode. isLockfileUpToDate checks an existing lockfile against the declarations
 * without resolving anything.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.RawDependency
import com.android.tools.lightbuild.internal.api.RawModuleDependency
import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import com.android.tools.lightbuild.internal.api.util.LumePaths

import java.io.File
import java.util.HashMap
import java.util.LinkedHashMap

import kotlinx.coroutines.runBlocking

import org.melrator.core.dependencies.DependencyResolver
import org.melrator.core.dependencies.MavenVersion
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.model.ResolutionContext
import org.melrator.core.dependencies.model.TargetPlatform

/**
 * Holds no state of its own; everything shared between module updates lives in the
 * LockfileUpdateContext passed in by callers.
 */
object LockfileUpdater {

    /**
     * Loads the version catalog from libs.lightbuild.yaml in the project root.
     */
    private fun loadVersionCatalog(
        dir: File,
        reporter: ProblemReporter? = null,
    ): com.android.tools.lightbuild.internal.api.dsl.VersionCatalogConfig {
        // Walk up to the nearest directory containing a project or catalog marker file
        val projectDir = generateSequence(dir) { it.parentFile }
            .firstOrNull { File(it, "project.lightbuild.yaml").exists() || File(it, "libs.lightbuild.yaml").exists() } 
            ?: dir
        // The catalog is looked for in whichever directory the walk stopped at, even when that
        // directory only held project.lightbuild.yaml.
        val catalogFile = File(projectDir, "libs.lightbuild.yaml")
        // Without a caller reporter, problems go to a new DefaultProblemReporter that is local to
        // this call and not returned.
        val activeReporter = reporter ?: DefaultProblemReporter()
        return YamlParser.parseVersionCatalog(catalogFile, activeReporter)
    }

    /**
     * Per-run settings shared by updateLockfile calls. lockfileCache maps lockfile paths to parsed
     * locks and is a synchronizedMap by default. It is refreshed whenever a lockfile is written or
     * found unchanged. A null value is stored when parsing fails, but getOrPut computes it again
     * on the next lookup because it treats null as absent.
     */
    data class LockfileUpdateContext(
        val globalRepos: List<MavenRepository>,
        val reporter: ProblemReporter,
        val cacheDir: File? = null,
        val listenerFactory: ((String?) -> ResolutionListener?)? = null,
        val coreResolver: DependencyResolver? = null,
        val mode: UpdateMode = UpdateMode.OVERWRITE,
        val lightbuildVersion: String? = null,
        val kotlinVersion: String? = null,
        val jvmVersion: String? = null,
        val projectDir: File? = null,
        val lockfileCache: MutableMap<File, ModuleLock?> = java.util.Collections.synchronizedMap(HashMap()),
        val versionCatalog: com.android.tools.lightbuild.internal.api.dsl.VersionCatalogConfig? = null
    )

    /**
     * Builds the shared context from the nearest ancestor of projectDir, or projectDir itself,
     * that holds project.lightbuild.yaml. Callers create it once and reuse it across modules.
     */
    fun createResolutionContext(
        projectDir: File,
        reporter: ProblemReporter,
        cacheDir: File? = null,
        listenerFactory: ((String?) -> ResolutionListener?)? = null,
        mode: UpdateMode = UpdateMode.OVERWRITE,
    ): LockfileUpdateContext {
        // Find root project.lightbuild.yaml to get repositories
        val projectRoot = generateSequence(projectDir) { it.parentFile }
            .firstOrNull { File(it, "project.lightbuild.yaml").exists() } 
            ?: projectDir
            
        val projectFile = File(projectRoot, "project.lightbuild.yaml")
        val globalRepos = mutableListOf<MavenRepository>()
        var lightbuildVersion: String? = null

        var kotlinVersion: String? = null
        var jvmVersion: String? = null

        /**
         * Without a project file, every version stays null and only the default repositories are
         * used.
         */
        if (projectFile.exists()) {
            val (projConfig, _) = YamlParser.parseProject(projectFile, reporter)
            lightbuildVersion = projConfig.lume?.version
            kotlinVersion = projConfig.build?.kotlin?.version
            // An explicit build.java.version takes precedence over build.jvmTarget.
            jvmVersion = projConfig.build?.java?.version ?: projConfig.build?.jvmTarget
            
            if (projConfig.repositories.isNotEmpty()) {
                globalRepos.addAll(MavenRepository.parseEntries(projConfig.repositories.entries, projectRoot))
            }
        }

        /**
         * Default repositories apply both when the project file is absent and when it lists no
         * repositories.
         */
        if (globalRepos.isEmpty()) {
            globalRepos.addAll(MavenRepository.getDefaultRepositories())
        }

        /**
         * A single core resolver is built here and reused by every module that gets this context,
         * so all modules share its cache directory and repository list.
         */
        val coreResolver = DependencyResolver(LumeCache.getCacheDir(cacheDir), globalRepos)
        // Load version catalog from libs.lightbuild.yaml in the project root
        val versionCatalog = loadVersionCatalog(projectRoot, reporter)

        /**
         * lockfileCache is not passed, so each context gets its own fresh synchronized map.
         */
        return LockfileUpdateContext(
            globalRepos, reporter, cacheDir, listenerFactory, coreResolver, mode,
            lightbuildVersion, kotlinVersion, jvmVersion, projectRoot, 
            versionCatalog = versionCatalog
        )
    }

    /**
     * Decides without resolving whether resolved.deps still matches the declared dependencies.
     * Every declared entry needs a lock reference with the expected compile and runtime flags.
     * Maven entries also need an unchanged requested version. Extra lock entries, such as
     * transitive ones, do not make the lock stale.
     */
    fun isLockfileUpToDate(
        moduleDir: File,
        allDeps: Map<SourceSet, List<RawDependency>>,
        lockfileCache: MutableMap<File, ModuleLock?> = LinkedHashMap(),
        reporter: ProblemReporter? = null,
    ): Boolean {
        val sourceFile = File(moduleDir, "lightbuild.yaml")
        // A directory without lightbuild.yaml has nothing to lock, so it counts as current.
        if (!sourceFile.exists()) return true

        val lockfile = File(moduleDir, "resolved.deps")
        if (!lockfile.exists()) return false

        // The default cache is a fresh LinkedHashMap per call, so the lockfile is parsed every
        // time unless the caller shares a map. A lockfile that parses to null is treated as stale.
        val lock = lockfileCache.getOrPut(lockfile) { 
            YamlParser.parseLockfile(lockfile, reporter) 
        } ?: return false

        // Check if dependencies exist
        val hasNoDependencies = allDeps.values.all { it.isEmpty() }
        
        // Example: every source set declares an empty list. A lock with no source sets and no
        // dependencies is then current, while any leftover entry makes it stale.
        if (hasNoDependencies) {
             // If no dependencies and lock is also empty, it's up to date.
             return lock.sourceSets.isEmpty() && lock.dependencies.isEmpty()
        }

        // At least one dependency is declared here, so a lock without source sets cannot cover it.
        if (lock.sourceSets.isEmpty()) return false

        // Ensure source set mapping is valid
        val lockSourceSetNames = lock.sourceSets.keys
        // Source sets with empty declared lists may be missing from the lock, but each one with
        // entries must appear by name.
        val nonEmptySourceSets = allDeps.filterValues { it.isNotEmpty() }.keys.map { it.name }.toSet()
        if (!lockSourceSetNames.containsAll(nonEmptySourceSets)) {
            return false
        }

        // Verify each source set refs match dependencies and have correct flags
        for ((sourceSet, declaredList) in allDeps) {
            // A source set absent from the lock gives an empty list, so any declared entry in it
            // fails the lookups below.
            val lockRefs = lock.sourceSets[sourceSet.name] ?: emptyList()
            // External refs are keyed by id and local module refs by module. A ref with neither
            // gets the empty-string key.
            val lockRefsById = lockRefs.associateBy { it.id ?: it.module ?: "" }

            for (declared in declaredList) {
                val isMaven = LumePaths.isExternalDependency(declared.id)
                val expectedCompileFlag = LockCompileFlag.from(declared.compile, declared.exported)
                val expectedRuntimeFlag = LockRuntimeFlag.from(declared.runtime)

                if (isMaven) {
                    // A declared coordinate that cannot be parsed makes the lock stale instead of
                    // throwing.
                    val parsedCoord = try {
                        LumeDependencyResolver.parseCoordinate(declared.id)
                    } catch (e: Exception) {
                        return false
                    }
                    // The version is left out of the match because the lock stores the resolved
                    // version, which can differ from the declared one. The artifact may differ by
                    // a platform suffix.
                    val matchingRef = lockRefs.find { ref ->
                        val refId = ref.id ?: return@find false
                        val coord = MavenCoordinate.parse(refId)
                        coord.groupId == parsedCoord.groupId && 
                        LumePaths.matchesArtifactIdIgnoringPlatformSuffix(coord.artifactId, parsedCoord.artifactId) &&
                        coord.classifier == parsedCoord.classifier
                    } ?: return false
                    
                    // The matched ref also needs a definition in the lock's dependency list with
                    // exactly the same id.
                    val depDef = lock.dependencies.find { it.id == matchingRef.id } ?: return false
                    
                    // Example: declared g:a:1.0 against a definition requesting 1.1 is stale. A
                    // declaration without a version, or a definition without requestedVersion,
                    // skips this check.
                    if (parsedCoord.version.isNotEmpty() &&
                        depDef.requestedVersion != null && depDef.requestedVersion != parsedCoord.version) {
                        return false
                    }
                    
                    // Both compile and exported feed the expected compile flag, so a change to
                    // either declaration is compared here.
                    if (matchingRef.compileFlag != expectedCompileFlag || matchingRef.runtimeFlag != expectedRuntimeFlag) {
                        return false
                    }
                } else {
                    // A local entry whose module reference cannot be extracted counts as stale.
                    val moduleRef = LumePaths.extractModuleReference(declared.id) ?: return false
                    val expectedRefKey = LumePaths.formatModuleRefKey(declared.id, moduleRef)
                    // The key is built the same way SourceSetLockBuilder.collect stores local
                    // module refs, so both sides agree.
                    val matchingRef = lockRefsById[expectedRefKey] ?: return false
                    if (matchingRef.compileFlag != expectedCompileFlag || matchingRef.runtimeFlag != expectedRuntimeFlag) {
                        return false
                    }
                }
            }
        }

        return true
    }

    /**
     * OVERWRITE writes a changed or missing lockfile and reports INFO when it creates one. VERIFY
     * never writes; any difference or a missing file is an ERROR. EXPLICIT writes like OVERWRITE
     * but creates missing files without a report.
     */
    enum class UpdateMode {
        OVERWRITE,
        VERIFY,
        EXPLICIT
    }

    /**
     * ALREADY_UP_TO_DATE is also returned for a directory that has no lightbuild.yaml.
     */
    enum class UpdateResult { UPDATED, ALREADY_UP_TO_DATE, ERROR }

    /**
     * Regenerates one module's lockfile. The steps run in order: parse with optional schema
     * validation, extract dependencies, resolve external ones per source set, merge upstream local
     * module locks, build refs, then write or verify. Every step after parsing returns ERROR
     * before anything is written when the reporter holds errors.
     */
    fun updateLockfile(
        moduleDir: File,
        context: LockfileUpdateContext,
        hydrateListener: HydrateListener? = null,
        validateSchema: Boolean,
        extractors: List<DependencyExtractor> = emptyList()
    ): UpdateResult {
        val sourceFile = File(moduleDir, "lightbuild.yaml")
        if (!sourceFile.exists()) return UpdateResult.ALREADY_UP_TO_DATE

        val lockfile = File(moduleDir, "resolved.deps")
        // A listener returned by the factory for the null key replaces context.reporter. The cast
        // requires that listener to be a ProblemReporter.
        val activeReporter = (context.listenerFactory?.invoke(null) as ProblemReporter?) ?: context.reporter

        // Schema validation also receives the project's lightbuild version read by
        // createResolutionContext.
        val parsed = if (validateSchema) {
            YamlParser.parseAndValidateModule(sourceFile, activeReporter, context.lightbuildVersion)
        } else {
            YamlParser.parseModule(sourceFile, activeReporter)
        } ?: return UpdateResult.ERROR

        val (moduleConfig, rawYaml) = parsed
        
        // Parsing can report errors and still return a result, so the reporter is checked as well
        // as the null result.
        if (activeReporter.hasErrors) return UpdateResult.ERROR

        // Extract all dependencies using the provided extractors
        val allDeps = try {
            YamlParser.extractAllDependencies(rawYaml, extractors, context.versionCatalog)
        } catch (e: IllegalStateException) {
            // Only IllegalStateException from extraction becomes a reported problem; other
            // exceptions propagate to the caller.
            activeReporter.report(
                "InvalidConfiguration",
                com.android.tools.lightbuild.internal.api.Severity.ERROR,
                e.message ?: "Failed to extract dependencies",
                cause = e,
                location = com.android.tools.lightbuild.internal.api.ProblemLocation(sourceFile)
            )
            return UpdateResult.ERROR
        }
        
        val hasNoDependencies = allDeps.values.all { it.isEmpty() }
        // With nothing declared, an empty lock is written. isRemoval makes VERIFY mode describe
        // the difference as removed dependencies.
        if (hasNoDependencies) {
            return writeAndVerifyLockfile(moduleDir, lockfile, sourceFile, emptyMap(), emptyList(), context, activeReporter, isRemoval = true)
        }

        val resolver = createDependencyResolver(moduleDir, moduleConfig, rawYaml, context, activeReporter)
        val externalDepsPerSourceSet = YamlParser.getExternalDependenciesForSourceSets(allDeps)
        
        val resolvedDefsPerSourceSet = mutableMapOf<String, List<DependencyDef>>()
        val allResolvedDefs = mutableListOf<DependencyDef>()

        for ((sourceSet, deps) in externalDepsPerSourceSet) {
            // Only ids recognised as external are resolved, and duplicates within the source set
            // are dropped first.
            val externalCoords = deps.map { it.id }.distinct().filter { id -> LumePaths.isExternalDependency(id) }
            // Such source sets get no entry here unless mergeUpstreamLocks adds one, and later
            // lookups then fall back to dependenciesById.
            if (externalCoords.isEmpty()) continue

            val resolved = resolveExternalDependencies(moduleDir, sourceFile, externalCoords, resolver, hydrateListener, activeReporter)
            // Resolution failures are reported rather than thrown, so both reporters are checked
            // after every source set.
            if (activeReporter.hasErrors || resolver.reporter.hasErrors) return UpdateResult.ERROR
            
            resolvedDefsPerSourceSet[sourceSet.name] = resolved
            allResolvedDefs.addAll(resolved)
        }

        // Only identical ids collapse here; different versions of one artifact stay as separate
        // entries. Example: two source sets both resolve g:a:1.0, the first without
        // requestedVersion and the second with 1.0. The second entry is kept.
        val dependenciesById = allResolvedDefs
            .fold(mutableMapOf<String, DependencyDef>()) { acc, dep ->
                val existing = acc[dep.id]
                if (existing == null) {
                    acc[dep.id] = dep
                } else if (existing.requestedVersion == null && dep.requestedVersion != null) {
                    // Prefer entries that have a requestedVersion
                    acc[dep.id] = dep
                }
                acc
            }

        // The local module references of all source sets, deduplicated, decide which upstream
        // lockfiles are read.
        val localModuleRefs = allDeps.values.flatten()
            .map { it.id }
            .distinct()
            .mapNotNull { LumePaths.extractModuleReference(it) }
            .distinct()

        val localModuleLocks = mutableMapOf<String, ModuleLock?>()
        // Mutates dependenciesById, resolvedDefsPerSourceSet and localModuleLocks in place, so it
        // must run before buildSourceSetLocks reads them.
        mergeUpstreamLocks(context, localModuleRefs, allDeps.keys, dependenciesById, resolvedDefsPerSourceSet, localModuleLocks)
        
        val sourceSetLocks = buildSourceSetLocks(sourceFile, allDeps, localModuleLocks, dependenciesById, resolvedDefsPerSourceSet, activeReporter)

        if (activeReporter.hasErrors) return UpdateResult.ERROR

        // Write and verify. Every definition a source set uses is written, also a version that lost
        // to a higher one in dependenciesById.
        val lockDependencies = (dependenciesById.values + resolvedDefsPerSourceSet.values.flatten()).distinctBy { it.id }
        // distinctBy keeps the first entry per id, so dependenciesById entries come first. Those
        // entries may carry a requestedVersion copied in by mergeUpstreamLocks, and they win over
        // per-source-set copies with the same id.
        return writeAndVerifyLockfile(moduleDir, lockfile, sourceFile, sourceSetLocks, lockDependencies, context, activeReporter)
    }

    private fun createDependencyResolver(
        moduleDir: File,
        moduleConfig: ModuleConfig,
        rawYaml: Map<String, Any?>,
        context: LockfileUpdateContext,
        reporter: ProblemReporter
    ): LumeDependencyResolver {
        // Only the platform "android", in any letter case, selects ANDROID; any other value, or no
        // platform, means JVM.
        val targetPlatform = if (moduleConfig.platform?.lowercase() == "android") TargetPlatform.ANDROID else TargetPlatform.JVM
        val kotlinConfig = rawYaml["kotlin"] as? Map<*, *>
        val moduleJvmTarget = kotlinConfig?.get("jvmTarget")?.toString()
        // The module's kotlin.jvmTarget overrides the project's version, and 17 is used when
        // neither is set.
        val effectiveJvmTarget = Project.parseJvmTarget(moduleJvmTarget ?: context.jvmVersion ?: "17")
        
        val androidConfig = rawYaml["android"] as? Map<*, *>
        val packagingConfig = androidConfig?.get("packaging") as? Map<*, *>
        // Only the key names under android.packaging are used, as build type fallbacks; their
        // values are ignored.
        val activeBuildTypes = packagingConfig?.keys?.mapNotNull { it?.toString() } ?: emptyList()

        // Each call of this factory builds a new ResolutionContext from the values captured above,
        // so the resolver can obtain one whenever it needs it.
        val resolutionContextFactory: () -> ResolutionContext = {
            ResolutionContext(
                platform = targetPlatform,
                buildTypeFallbacks = activeBuildTypes,
                targetJvmVersion = effectiveJvmTarget,
                kotlinVersion = context.kotlinVersion ?: "2.3.20"
            )
        }

        // The shared core resolver from createResolutionContext is reused when present; otherwise
        // a new resolver is built from the context's repositories and cache directory.
        return if (context.coreResolver != null) {
            LumeDependencyResolver(
                context.coreResolver,
                resolutionContextFactory,
                moduleDir,
                false,
                reporter,
                context.listenerFactory
            )
        } else {
            LumeDependencyResolver.create(
                context.globalRepos,
                context.cacheDir,
                resolutionContextFactory,
                moduleDir,
                false,
                reporter,
                context.listenerFactory
            )
        }
    }

    /**
     * Any exception during resolution is reported as an error and yields an empty list, so the
     * caller notices failure only through the reporter.
     */
    private fun resolveExternalDependencies(
        moduleDir: File,
        sourceFile: File,
        externalCoords: List<String>,
        resolver: LumeDependencyResolver,
        hydrateListener: HydrateListener?,
        reporter: ProblemReporter
    ): List<DependencyDef> {
        if (externalCoords.isEmpty()) return emptyList()
        return try {
            resolver.resolveForLockfile(externalCoords, hydrateListener)
        } catch (e: Exception) {
            reporter.report(
                "DependencyResolutionError",
                com.android.tools.lightbuild.internal.api.Severity.ERROR,
                "Failed to resolve external dependencies in ${moduleDir.name}: ${e.message}",
                cause = e,
                location = com.android.tools.lightbuild.internal.api.ProblemLocation(sourceFile)
            )
            emptyList()
        }
    }

    /**
     * Folds the lockfiles of the local modules this module depends on into the results of its own
     * resolution. Each upstream external definition is added, or replaces the matching group,
     * artifact and classifier when its resolved version is higher. It then fills localModuleLocks
     * for SourceSetLockBuilder.
     */
    private fun mergeUpstreamLocks(
        context: LockfileUpdateContext,
        localModuleRefs: List<String>,
        sourceSets: Set<SourceSet>,
        dependenciesById: MutableMap<String, DependencyDef>,
        resolvedDefsPerSourceSet: MutableMap<String, List<DependencyDef>>,
        localModuleLocks: MutableMap<String, ModuleLock?>
    ) {
        localModuleRefs.forEach { localModuleName ->
            val localDir = File(context.projectDir, LumePaths.toFileSystemPath(localModuleName))
            val localLockFile = File(localDir, "resolved.deps")
            // A lockfile that throws while parsing yields null, and that module is skipped
            // entirely, contributing nothing.
            val localLock = context.lockfileCache.getOrPut(localLockFile) { 
                try { YamlParser.parseLockfile(localLockFile) } catch (_: Exception) { null }
            } ?: return@forEach
            
            // Only modules with a readable lock are recorded; collect later reads their refs from
            // this map.
            localModuleLocks[localModuleName] = localLock
            
            // Propagate upstream external dependencies to each source set
            val upstreamDefsById = localLock.dependencies.associateBy { it.id }
            // A test source set reads the upstream source set it tests. For example, a test set
            // whose testedSourceSetName is main reads the upstream module's main refs.
            sourceSets.forEach { sourceSet ->
                val upstreamSourceName = sourceSet.testedSourceSetName ?: sourceSet.name
                
                val upstreamDeps = localLock.sourceSets[upstreamSourceName] ?: emptyList()
                // Starts from this module's own definitions for the source set, or from empty when
                // it resolved no external dependencies.
                val currentList = resolvedDefsPerSourceSet[sourceSet.name]?.toMutableList() ?: mutableListOf()
                
                upstreamDeps.forEach { ref ->
                    val depDef = ref.id?.let { upstreamDefsById[it] } ?: return@forEach
                    val coord = MavenCoordinate.parse(depDef.id)
                    // Matching here requires the exact same group, artifact and classifier, with
                    // no tolerance for a platform suffix.
                    val existingIndex = currentList.indexOfFirst { 
                        val c = MavenCoordinate.parse(it.id)
                        c.groupId == coord.groupId && c.artifactId == coord.artifactId && c.classifier == coord.classifier
                    }
                    if (existingIndex == -1) {
                        currentList.add(depDef)
                    } else {
                        val existing = currentList[existingIndex]
                        // Version conflict resolution: higher version wins
                        val existingVer = MavenVersion(existing.resolvedVersion ?: "0")
                        val newVer = MavenVersion(depDef.resolvedVersion ?: "0")
                        // Example: existing 1.2 and upstream 1.10 compare as Maven versions, so
                        // 1.10 replaces it. On equal versions the longer id wins, and a missing
                        // resolvedVersion compares as "0".
                        val shouldReplace = if (newVer != existingVer) {
                            newVer > existingVer
                        } else {
                            depDef.id.length > existing.id.length
                        }
                        if (shouldReplace) {
                            currentList[existingIndex] = depDef
                        }
                    }
                }
                // Once any upstream lock is read, every source set of this module gets an entry
                // here, even one without its own external dependencies.
                resolvedDefsPerSourceSet[sourceSet.name] = currentList
            }
            // Also propagate all upstream external dependencies to the global deps map
            localLock.dependencies.forEach { dep ->
                val coord = MavenCoordinate.parse(dep.id)
                // The first definition with the same group, artifact and classifier is the one
                // compared. When the upstream one wins, the old id key is removed so only one
                // entry remains for that triple.
                val existingWinner = dependenciesById.values.find { existing ->
                    val c = MavenCoordinate.parse(existing.id)
                    c.groupId == coord.groupId && c.artifactId == coord.artifactId && c.classifier == coord.classifier
                }
                if (existingWinner == null) {
                    dependenciesById[dep.id] = dep
                } else {
                    val existingVer = MavenVersion(existingWinner.resolvedVersion ?: "0")
                    val newVer = MavenVersion(dep.resolvedVersion ?: "0")
                    val shouldReplace = if (newVer != existingVer) {
                        newVer > existingVer
                    } else {
                        dep.id.length > existingWinner.id.length
                    }
                    if (shouldReplace) {
                        dependenciesById.remove(existingWinner.id)
                        // The winner keeps this module's own requested version, which
                        // isLockfileUpToDate compares with the module's declaration.
                        dependenciesById[dep.id] = dep.copy(requestedVersion = existingWinner.requestedVersion)
                    }
                }
            }
        }
    }

    /**
     * Builds all per-source-set refs with a single SourceSetLockBuilder, after the maps have been
     * filled by the earlier steps.
     */
    private fun buildSourceSetLocks(
        sourceFile: File,
        allDeps: Map<SourceSet, List<RawDependency>>,
        localModuleLocks: Map<String, ModuleLock?>,
        dependenciesById: Map<String, DependencyDef>,
        resolvedDefsPerSourceSet: Map<String, List<DependencyDef>>,
        reporter: ProblemReporter
    ): Map<String, List<DependencyRef>> {
        val builder = SourceSetLockBuilder(
            moduleFile = sourceFile,
            allDeps = allDeps,
            localModuleLocks = localModuleLocks,
            dependenciesById = dependenciesById,
            resolvedDefsPerSourceSet = resolvedDefsPerSourceSet,
            reporter = reporter
        )
        return builder.build()
    }

    /**
     * Builds the dependency references of each SourceSet for a single lightbuild.yaml file,
     * merging the flags of entries that resolve to the same key.
     */
    private class SourceSetLockBuilder(
        private val moduleFile: File,
        private val allDeps: Map<SourceSet, List<RawDependency>>,
        private val localModuleLocks: Map<String, ModuleLock?>,
        private val dependenciesById: Map<String, DependencyDef>,
        private val resolvedDefsPerSourceSet: Map<String, List<DependencyDef>>,
        private val reporter: ProblemReporter
    ) {
        /**
         * Built once per builder from the same allDeps, grouping the external entries of each
         * SourceSet.
         */
        private val externalDepsPerSourceSet = YamlParser.getExternalDependenciesForSourceSets(allDeps)

        /**
         * For each source set, refs come in order from its own local modules, then from the tested
         * source set's local modules for test sets, then from its external dependencies with their
         * transitive closure. Refs that share a key have their flags merged.
         */
        fun build(): Map<String, List<DependencyRef>> {
            val sourceSetLocks = mutableMapOf<String, List<DependencyRef>>()

            for (sourceSet in allDeps.keys) {
                val refsMap = mutableMapOf<String, DependencyRef>()
                // The visited set is per target source set, so each source set is collected at
                // most once for it, including when a set names itself as tested.
                val visitedSourceSets = mutableSetOf<String>()

                // 1. Process local module dependencies
                collect(sourceSet, isRuntimeOnly = false, isCompileOnly = false, refsMap, visitedSourceSets)

                // 2. Process inherited dependencies from tested source set
                if (sourceSet.forTest) {
                    val testedSet = allDeps.keys.find { it.name == sourceSet.testedSourceSetName }
                    if (testedSet != null) {
                        // Only the tested set's module entries, and what their locks expose, come
                        // across here; its own external entries are not added by this step.
                        collect(testedSet, isRuntimeOnly = false, isCompileOnly = false, refsMap, visitedSourceSets)
                    }
                }

                // 3. Process external dependencies and their transitive closure
                processExternalDependencies(sourceSet, refsMap)

                // Source sets that end up with no refs are left out of the result map.
                if (refsMap.isNotEmpty()) {
                    // Sort to ensure stable output regardless of hashmap iteration or processing order
                    sourceSetLocks[sourceSet.name] = refsMap.values.sortedBy { it.id }.toList()
                }
            }
            return sourceSetLocks
        }

        /**
         * Adds the module dependencies of [currentSet] to [refsMap], together with the
         * dependencies those modules expose through their own lockfiles.
         */
        private fun collect(
            currentSet: SourceSet,
            isRuntimeOnly: Boolean,
            isCompileOnly: Boolean,
            refsMap: MutableMap<String, DependencyRef>,
            visitedSourceSets: MutableSet<String>
        ) {
            // A source set already collected for this target is skipped, which also ends any
            // repeat through the tested set.
            if (!visitedSourceSets.add(currentSet.name)) return
            val deps = allDeps[currentSet] ?: return
            
            deps.filterIsInstance<RawModuleDependency>().forEach { dep ->
                val moduleRef = LumePaths.extractModuleReference(dep.id) ?: return@forEach
                // On a runtime-only path compile is dropped, and on a compile-only path runtime is
                // dropped. Either kind of path drops exported.
                val newCompile = if (isRuntimeOnly) false else dep.compile
                val newRuntime = if (isCompileOnly) false else dep.runtime
                val newExported = if (isRuntimeOnly || isCompileOnly) false else dep.exported

                val key = LumePaths.formatModuleRefKey(dep.id, moduleRef)
                val existing = refsMap[key]
                if (existing == null) {
                    refsMap[key] = DependencyRef(
                        module = key,
                        compileFlag = LockCompileFlag.from(newCompile, newExported),
                        runtimeFlag = LockRuntimeFlag.from(newRuntime)
                    )
                } else {
                    // The same module reached twice, for example from the source set and from its
                    // tested set, keeps one ref with merged flags.
                    refsMap[key] = existing.copy(
                        compileFlag = existing.compileFlag.merge(LockCompileFlag.from(newCompile, newExported)),
                        runtimeFlag = existing.runtimeFlag.merge(LockRuntimeFlag.from(newRuntime))
                    )
                }

                // Propagate transitive external dependencies from module locks
                localModuleLocks[moduleRef]?.let { upstreamLock ->
                    val configuration = if (dep.id.startsWith("testFixtures(")) "testFixtures" else (currentSet.testedSourceSetName ?: currentSet.name)

                    // testFixtures(...) entries read the upstream testFixtures source set. Other
                    // entries read the upstream set named after the tested set, or after this set
                    // when it tests nothing.
                    upstreamLock.sourceSets[configuration]?.forEach { subRef ->
                        val effectiveRuntimeOnly = isRuntimeOnly || !dep.compile
                        val effectiveCompileOnly = isCompileOnly || !dep.runtime
                        
                        // Only PUBLIC upstream flags pass through; refs the upstream module keeps
                        // PRIVATE do not reach this module.
                        val isCompile = if (effectiveRuntimeOnly) false else (subRef.compileFlag == LockCompileFlag.PUBLIC)
                        val isRuntime = if (effectiveCompileOnly) false else (subRef.runtimeFlag == LockRuntimeFlag.PUBLIC)
                        
                        // A ref is exported only when this edge exports it and the upstream
                        // compile flag is PUBLIC, and never on a one-sided path.
                        val isExported = if (effectiveRuntimeOnly || effectiveCompileOnly) false else {
                            if (dep.exported) {
                                subRef.compileFlag == LockCompileFlag.PUBLIC
                            } else {
                                false
                            }
                        }
                        
                        // Upstream refs that end with neither compile nor runtime are not added.
                        if (isCompile || isRuntime) {
                            // If the sub-dependency is external, use the matching definition of this
                            // source set, falling back to the global dependency map
                            val resolvedId = subRef.id?.let { subId ->
                                val coord = MavenCoordinate.parse(subId)
                                // The ref uses this module's chosen definition for the same group,
                                // artifact and classifier, so it points at the version this lock
                                // holds rather than the upstream's id.
                                val depsForSourceSet = resolvedDefsPerSourceSet[currentSet.name] ?: dependenciesById.values
                                depsForSourceSet.find { w ->
                                    val c = MavenCoordinate.parse(w.id)
                                    c.groupId == coord.groupId && c.artifactId == coord.artifactId && c.classifier == coord.classifier
                                } ?: dependenciesById.values.find { w ->
                                    val c = MavenCoordinate.parse(w.id)
                                    c.groupId == coord.groupId && c.artifactId == coord.artifactId && c.classifier == coord.classifier
                                }
                            }?.id ?: subRef.id

                            // Upstream local-module refs have no id and are keyed by module name;
                            // a ref with neither id nor module is skipped.
                            val resolvedKey = resolvedId ?: subRef.module ?: return@forEach
                            val existingSub = refsMap[resolvedKey]
                            val subCompileFlag = LockCompileFlag.from(isCompile, isExported)
                            val subRuntimeFlag = LockRuntimeFlag.from(isRuntime)
                                        
                            if (existingSub == null) {
                                refsMap[resolvedKey] = DependencyRef(
                                    id = resolvedId,
                                    module = subRef.module,
                                    compileFlag = subCompileFlag,
                                    runtimeFlag = subRuntimeFlag
                                )
                            } else {
                                refsMap[resolvedKey] = existingSub.copy(
                                    compileFlag = existingSub.compileFlag.merge(subCompileFlag),
                                    runtimeFlag = existingSub.runtimeFlag.merge(subRuntimeFlag)
                                )
                            }
                        }
                    }
                }
            }
        }

        private fun processExternalDependencies(
            sourceSet: SourceSet,
            refsMap: MutableMap<String, DependencyRef>
        ) {
            val currentExternalDeps = externalDepsPerSourceSet[sourceSet] ?: return
            
            // Definitions of the current source set by id, for transitivity tracking
            val sourceSetLocalDepsById = resolvedDefsPerSourceSet[sourceSet.name]?.associateBy { it.id } ?: emptyMap()
            currentExternalDeps.forEach { rawDep ->
                try {
                    // A source set without its own definitions falls back to all definitions in
                    // dependenciesById.
                    val depsForSourceSet = resolvedDefsPerSourceSet[sourceSet.name] ?: dependenciesById.values

                    // parseCoordinate may throw IllegalArgumentException, which is caught below
                    // and reported for this entry only.
                    val coordinate = LumeDependencyResolver.parseCoordinate(rawDep.id)
                    // Among matching definitions, the highest resolvedVersion wins, compared as Maven
                    // versions with nulls lowest. Ties go to the longer id.
                    val winner = depsForSourceSet.filter { d ->
                        val c = MavenCoordinate.parse(d.id)
                        c.groupId == coordinate.groupId && 
                        LumePaths.matchesArtifactIdIgnoringPlatformSuffix(c.artifactId, coordinate.artifactId) && 
                        c.classifier == coordinate.classifier
                    }.maxWithOrNull(compareBy<DependencyDef> { it.resolvedVersion?.let(::MavenVersion) }.thenBy { it.id.length })
                    
                    // With no matching definition, an id is assembled from the declaration.
                    // Example: g:a:1.0 stays g:a:1.0, and an empty version gives g:a:unknown, with
                    // any classifier appended after it.
                    val resolvedId = winner?.id ?: "${coordinate.groupId}:${coordinate.artifactId}:${coordinate.version.ifEmpty { "unknown" }}${if (coordinate.classifier != null) ":${coordinate.classifier}" else ""}"

                    val existing = refsMap[resolvedId]
                    // Declared flags merge into any ref already present, such as one pulled in
                    // earlier from an upstream module lock.
                    val compileFlag = LockCompileFlag.from(rawDep.compile, rawDep.exported)
                    val runtimeFlag = LockRuntimeFlag.from(rawDep.runtime)

                    if (existing == null) {
                        refsMap[resolvedId] = DependencyRef(
                            id = resolvedId,
                            compileFlag = compileFlag,
                            runtimeFlag = runtimeFlag
                        )
                    } else {
                        refsMap[resolvedId] = existing.copy(
                            compileFlag = existing.compileFlag.merge(compileFlag),
                            runtimeFlag = existing.runtimeFlag.merge(runtimeFlag)
                        )
                    }
                    
                    // Propagate transitive external dependencies
                    val resolvedLib = sourceSetLocalDepsById[resolvedId] ?: dependenciesById[resolvedId]
                    // Only ids that have a definition get a transitive closure, so assembled ids
                    // without one add no transitive refs.
                    if (resolvedLib != null) {
                        val queue = ArrayDeque<String>()
                        val inQueue = mutableSetOf<String>()
                        // The ref was just stored under resolvedId above, so it is present here.
                        val resolvedRef = refsMap[resolvedId]!!

                        // Initialize queue with direct transitive dependencies of the resolved library
                        resolvedLib.transitiveDependencies.forEach { transId ->
                            addTransitive(depsForSourceSet, refsMap, inQueue, queue, resolvedRef, transId)
                        }

                        // Compute transitive closure by traversing the dependencies iteratively
                        while (queue.isNotEmpty()) {
                            val baseId = queue.removeFirst()
                            // Removed from inQueue when taken, so a later flag change can queue
                            // the same id again.
                            inQueue.remove(baseId)
                            val baseRef = refsMap[baseId] ?: continue
                            // Ids without a definition end the walk at that node.
                            val baseLib = sourceSetLocalDepsById[baseId] ?: dependenciesById[baseId] ?: continue
                            baseLib.transitiveDependencies.forEach { transId ->
                                addTransitive(depsForSourceSet, refsMap, inQueue, queue, baseRef, transId)
                            }
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    // Only IllegalArgumentException is reported, and one bad coordinate does not
                    // stop the remaining entries.
                    reporter.report(
                        "InvalidConfiguration",
                        com.android.tools.lightbuild.internal.api.Severity.ERROR,
                        "Invalid dependency coordinate: ${rawDep.id} - ${e.message}",
                        location = com.android.tools.lightbuild.internal.api.ProblemLocation(moduleFile)
                    )
                }
            }
        }

        /**
         * Adds or updates the ref for one transitive id reached from baseRef. The id is queued
         * when it is new or when merging changes its flags, and the loop in
         * processExternalDependencies walks until no flag changes.
         */
        private fun addTransitive(
            depsForSourceSet: Collection<DependencyDef>,
            refsMap: MutableMap<String, DependencyRef>,
            inQueue: MutableSet<String>,
            queue: ArrayDeque<String>,
            baseRef: DependencyRef,
            transId: String
        ) {
            val transCoord = MavenCoordinate.parse(transId)
            // This uses the exact group, artifact and classifier match with no platform-suffix
            // tolerance, preferring this source set's definitions over the global map.
            val transWinner = depsForSourceSet.find { d ->
                val c = MavenCoordinate.parse(d.id)
                c.groupId == transCoord.groupId && c.artifactId == transCoord.artifactId && c.classifier == transCoord.classifier
            } ?: dependenciesById.values.find { d ->
                val c = MavenCoordinate.parse(d.id)
                c.groupId == transCoord.groupId && c.artifactId == transCoord.artifactId && c.classifier == transCoord.classifier
            }
            val finalTransId = transWinner?.id ?: transId

            // Transitive refs are never exported. Any compile visibility on the parent becomes
            // PRIVATE, OFF stays OFF, and the runtime flag is copied from the parent unchanged.
            val transCompile = if (baseRef.compileFlag != LockCompileFlag.OFF) LockCompileFlag.PRIVATE else LockCompileFlag.OFF
            val transRuntime = baseRef.runtimeFlag

            val existingTrans = refsMap[finalTransId]
            if (existingTrans == null) {
                refsMap[finalTransId] = DependencyRef(
                    id = finalTransId,
                    compileFlag = transCompile,
                    runtimeFlag = transRuntime
                )
                if (inQueue.add(finalTransId)) {
                    queue.add(finalTransId)
                }
            } else {
                val nextCompile = existingTrans.compileFlag.merge(transCompile)
                val nextRuntime = existingTrans.runtimeFlag.merge(transRuntime)
                // The ref is written back and queued again only when merge changed a flag;
                // otherwise the walk does not revisit it.
                if (nextCompile != existingTrans.compileFlag || nextRuntime != existingTrans.runtimeFlag) {
                    refsMap[finalTransId] = existingTrans.copy(
                        compileFlag = nextCompile,
                        runtimeFlag = nextRuntime
                    )
                    if (inQueue.add(finalTransId)) {
                        queue.add(finalTransId)
                    }
                }
            }
        }
    }

    /**
     * Serializes the lock and compares the text with the file on disk. Identical content only
     * refreshes the timestamp and the cache. On a difference or a missing file, the result depends
     * on context.mode.
     */
    private fun writeAndVerifyLockfile(
        moduleDir: File,
        lockfile: File,
        sourceFile: File,
        sourceSets: Map<String, List<DependencyRef>>,
        dependencies: List<DependencyDef>,
        context: LockfileUpdateContext,
        reporter: ProblemReporter,
        isRemoval: Boolean = false
    ): UpdateResult {
        val moduleLock = ModuleLock(
            sourceSets = sourceSets,
            dependencies = dependencies.sortedBy { it.id }
        )

        // Dependencies are sorted by id, and build sorts the refs, so the text comparison does not
        // depend on resolution order.
        val newContent = moduleLock.serialize()

        if (lockfile.exists()) {
            val oldContent = lockfile.readText()
            if (oldContent == newContent) {
                // The timestamp is bumped and the cache refreshed even though nothing changed on
                // disk.
                lockfile.setLastModified(System.currentTimeMillis())
                context.lockfileCache[lockfile] = moduleLock
                return UpdateResult.ALREADY_UP_TO_DATE
            }

            if (context.mode == UpdateMode.VERIFY) {
                // Suggest new file content
                val suggestedFile = File.createTempFile("${moduleDir.name}-resolved-", ".deps")
                suggestedFile.writeText(newContent)

                // A removal is either an empty lock requested by updateLockfile or any old
                // dependency id missing from the new set. A failure while parsing the old file
                // counts as no removal.
                val hasRemovals = isRemoval || runCatching {
                    val oldIds = YamlParser.parseLockfile(lockfile)?.dependencies?.map { it.id }?.toSet() ?: emptySet()
                    val newIds = moduleLock.dependencies.map { it.id }.toSet()
                    oldIds.isNotEmpty() && !newIds.containsAll(oldIds)
                }.getOrDefault(false)

                reporter.report(
                    "LockfileError",
                    com.android.tools.lightbuild.internal.api.Severity.ERROR,
                    "${ if (!hasRemovals) "Resolved dependencies file is out of date." else "Dependencies have been removed."} New file suggested at ${suggestedFile.absolutePath}",
                    location = com.android.tools.lightbuild.internal.api.ProblemLocation(lockfile)
                )
                return UpdateResult.ERROR
            }
        } else if (context.mode == UpdateMode.VERIFY) {
            reporter.report(
                "LockfileError",
                com.android.tools.lightbuild.internal.api.Severity.ERROR,
                "Resolved dependencies file missing for ${moduleDir.name}.",
                location = com.android.tools.lightbuild.internal.api.ProblemLocation(sourceFile)
            )
            return UpdateResult.ERROR
        } else if (context.mode != UpdateMode.EXPLICIT) {
            // This INFO note is issued only in OVERWRITE mode; EXPLICIT creates the file without a
            // report.
            reporter.report(
                "LockfileError",
                com.android.tools.lightbuild.internal.api.Severity.INFO,
                "Resolved dependencies file missing for ${moduleDir.name}. Generating a new one. Please check this into version control.",
                location = com.android.tools.lightbuild.internal.api.ProblemLocation(sourceFile)
            )
        }

        // The temp file sits in the lockfile's own directory, so renameTo moves it within one
        // directory; if renaming fails, the content is copied instead and the temp file deleted.
        val tempFile = File.createTempFile(lockfile.name, ".tmp", lockfile.parentFile)
        tempFile.writeText(newContent)

        try {
            runBlocking {
                // Move the temp file into place, copying its content if renaming fails
                if (!tempFile.renameTo(lockfile)) {
                    lockfile.writeText(tempFile.readText())
                    tempFile.delete()
                }
            }
        } catch (e: Exception) {
            // Any failure while moving is rethrown as RuntimeException naming the target path, not
            // reported to the reporter.
            throw RuntimeException("Failed to move lockfile to ${lockfile.absolutePath}", e)
        }

        lockfile.setLastModified(System.currentTimeMillis())
        // Caching the written lock lets later module updates sharing this context read it through
        // mergeUpstreamLocks without reparsing.
        context.lockfileCache[lockfile] = moduleLock
        return UpdateResult.UPDATED
    }
}
