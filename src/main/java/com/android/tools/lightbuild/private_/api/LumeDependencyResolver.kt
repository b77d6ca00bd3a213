/*
 * Resolves Maven coordinates into compile or runtime classpath files for a build, either from a
 * lock file of pinned artifacts or by full resolution through the core resolver. Lock-driven paths
 * look up each dependency's recorded artifacts, reuse non-empty cached files, and otherwise fetch
 * and checksum-verify them before moving them into the cache. Full resolution parses coordinates,
 * delegates to the core resolver, and reports requested coordinates that no resolved library
 * covers. resolveForLockfile runs the reverse direction, turning a fresh resolution into sorted
 * DependencyDef records with relative cache paths, URLs and SHA-256 hashes. A download limit of 32
 * concurrent fetches lives in the companion object and is shared by every instance.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.artifacts.DependencyResolutionResult
import com.android.tools.lightbuild.internal.api.artifacts.DependencyResolver
import com.android.tools.lightbuild.internal.api.util.LumePaths
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.melrator.core.dependencies.MavenVersion
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.cache.LocalCache
import org.melrator.core.dependencies.handler.ArtifactHandlerRegistry
import org.melrator.core.dependencies.model.ArtifactType
import org.melrator.core.dependencies.model.Dependency
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.model.ResolutionContext
import org.melrator.core.dependencies.model.ResolvedLibrary
import org.melrator.core.dependencies.network.ProgressTrackingInputStream
import org.melrator.core.dependencies.network.RepositoryClient
import org.melrator.core.dependencies.util.HashUtils

/**
 * Wraps a core resolver with lock-file handling and problem reporting; the lock file is read once
 * at construction and held in moduleLock, so later edits to it on disk are not seen by this
 * instance.
 */
public class LumeDependencyResolver(
    internal val coreResolver: org.melrator.core.dependencies.DependencyResolver,
    private val resolutionContextFactory: () -> ResolutionContext,
    private val projectDir: File?,
    useLockFile: Boolean,
    var reporter: ProblemReporter,
    private val listenerFactory: ((scopeName: String?) -> ResolutionListener?)? = null,
) : DependencyResolver {

    /**
     * Set only by the init block when lock files are enabled, a project directory is given and its
     * resolved.deps exists; it stays null otherwise, which sends every resolve call straight to
     * full resolution.
     */
    var moduleLock: ModuleLock? = null

    init {
        if (useLockFile && projectDir != null) {
            val lockfile = File(projectDir, "resolved.deps")
            if (lockfile.exists()) {
                // The reporter passed to the constructor receives any parse problems; a later
                // updateReporter does not affect this step.
                this.moduleLock = YamlParser.parseLockfile(lockfile, reporter)
            }
        }
    }

    /**
     * Replaces the reporter used by all later resolve, hydrate and lock-building calls on this
     * instance.
     */
    fun updateReporter(newReporter: ProblemReporter) {
        this.reporter = newReporter
    }

    override fun resolve(coordinates: Iterable<String>, sourceSetName: String, isRuntime: Boolean): DependencyResolutionResult {
        // An empty request returns an empty result without reading the lock or touching the
        // network.
        if (!coordinates.iterator().hasNext()) return DependencyResolutionResult(emptyList(), emptyList())

        // 1. Try to resolve from lockfile if available
        if (moduleLock != null) {
            // A null result means there is no lock or the lock has no entry for this source set;
            // any other result is returned as is, even if it lists unresolved ids.
            val lockfileResult = runBlocking { resolveFromLockfile(sourceSetName, isRuntime) }
            if (lockfileResult != null) {
                return lockfileResult
            }
        }

        // 2. Fallback to full resolution
        val deps = parseCoordinates(coordinates)
        val context = resolutionContextFactory()
        val scopeListener = listenerFactory?.invoke(sourceSetName)

        // Any exception from the core resolver is reported and treated as an empty resolution, so
        // every requested coordinate then ends up in the unresolved list.
        val resolved = try {
            runBlocking { coreResolver.resolveAndDownload(deps, context, scopeListener) }
        } catch (e: Exception) {
            // Fatal error during resolution
            reporter.report("DependencyResolutionError", Severity.ERROR, "Failed to fully resolve dependencies: ${e.message}", e)
            emptyList()
        }

        // Check which requested coordinates are MISSING from the resolved list
        val requestedKeys = deps.asSequence()
            .filterIsInstance<Dependency.Maven>()
            .map { "${it.coordinate.groupId}:${it.coordinate.artifactId}" }
            .toList()
        // Requested keys are group:artifact only, so a request matches a resolved library
        // regardless of version or classifier.
        val consumedRequested = mutableSetOf<String>()
        resolved.forEach { lib ->
            val coord = lib.coordinate ?: return@forEach
            val id = "${coord.groupId}:${coord.artifactId}"
            if (id in requestedKeys) {
                consumedRequested.add(id)
                return@forEach
            }
            // A resolved -jvm / -android variant satisfies its base coordinate
            val baseId = id.removeSuffix("-jvm").removeSuffix("-android")
            if (baseId in requestedKeys) {
                consumedRequested.add(baseId)
            }
        }

        // requestedKeys is a list, so a coordinate requested twice and not resolved appears twice
        // here and is reported twice.
        val unresolved = requestedKeys.filter { it !in consumedRequested }

        if (unresolved.isNotEmpty()) {
            reportUnresolvedDependencies(unresolved)
        }

        val allClassPath = resolved.flatMap { it.classPathEntries }

        return DependencyResolutionResult(allClassPath, unresolved)
    }

    private fun reportUnresolvedDependencies(unresolved: List<String>) {
        // The repository list is appended to each message so the error shows where the lookup
        // happened; with no repositories the suffix is omitted.
        val repoList = coreResolver.repositories.joinToString(", ") { it.url }
        val repoMsg = if (repoList.isNotEmpty()) ". Searched in: $repoList" else ""

        for (unres in unresolved) {
            // Search in projectDir to find exactly which line in lightbuild.yaml has this coordinate
            val location = getCoordinateLocation(unres)
            reporter.report("DependencyResolutionError", Severity.ERROR,
                "Failed to resolve dependency '$unres'$repoMsg",
                location = location)
        }
    }

    /**
     * Builds a classpath purely from the lock, returning null when there is no lock or the source
     * set is absent so the caller falls back to full resolution.
     */
    fun resolveFromLockfile(sourceSetName: String, isRuntime: Boolean): DependencyResolutionResult? {
        val lock = moduleLock ?: return null
        val entries = lock.sourceSets[sourceSetName] ?: return null
        // For runtime, only entries whose runtime flag is PUBLIC are kept; for compile, every
        // entry whose compile flag is anything but OFF.
        val filteredEntries = entries.filter {
            if (isRuntime) it.runtimeFlag == LockRuntimeFlag.PUBLIC
            else it.compileFlag != LockCompileFlag.OFF
        }

        val client = coreResolver.client
        val cacheDir = coreResolver.cacheDir

        val allClassPath = ArrayList<File>()
        val unresolved = ArrayList<String>()

        val results = runBlocking {
            // Entries whose id has no matching dependency record are dropped here and are neither
            // downloaded nor reported as unresolved.
            filteredEntries
                .mapNotNull { ref -> lock.dependencies.firstOrNull { it.id == ref.id } }
                .map { depLock ->
                    depLock to downloadLockfileDependencies(depLock, cacheDir, client, coreResolver.repositories, reporter, null)
                }
        }

        for ((depLock, downloaded) in results) {
            // An empty map means every artifact of the dependency failed to be found or
            // downloaded.
            if (downloaded.isEmpty()) {
                unresolved.add(depLock.id)
                continue
            }

            // A dependency without a primary artifact, or whose primary artifact failed while
            // others succeeded, contributes nothing and is not listed as unresolved.
            val primaryArtifact = depLock.primaryArtifact ?: continue
            val primaryFile = downloaded[primaryArtifact] ?: continue

            // The extension of the recorded cache path picks the artifact type; for example a path
            // ending in lib-1.0.aar gives aar, and that type's handler produces the classpath.
            val ext = primaryArtifact.cachePath.substringAfterLast('.')
            val type = ArtifactType.fromExtension(ext)
            val handler = ArtifactHandlerRegistry.getHandler(type)
            val coord = MavenCoordinate.parse(depLock.id)
            // The lock must record a resolved version for each dependency that reaches this call,
            // otherwise the non-null assertion throws.
            val cp = handler.getCompileClasspath(
                binaryFile = primaryFile,
                coordinate = coord,
                version = depLock.resolvedVersion!!,
                cache = coreResolver.cache
            )
            allClassPath.addAll(cp)
        }

        // distinct drops files contributed more than once by different dependencies while keeping
        // first-seen order.
        return DependencyResolutionResult(allClassPath.distinct(), unresolved)
    }

    /**
     * Downloads every artifact of every locked dependency across all source sets so the cache is
     * filled ahead of use; results are discarded and failures only reach the reporter.
     */
    fun hydrate() {
        val lock = moduleLock ?: return
        val client = coreResolver.client
        val cacheDir = coreResolver.cacheDir
        val repos = coreResolver.repositories
        
        // A null scope name asks the factory for a listener not tied to any source set.
        val listener = listenerFactory?.invoke(null)

        runBlocking {
            for (depLock in lock.dependencies) {
                downloadLockfileDependencies(depLock, cacheDir, client, repos, reporter, listener)
            }
        }
    }

    /**
     * Resolves the coordinates fully and converts the result into lock records, with direct
     * dependencies first in request order followed by transitive ones sorted by id.
     */
    fun resolveForLockfile(
        coordinates: List<String>,
        hydrateListener: HydrateListener? = null
    ): List<DependencyDef> {
        val requestedVersions = mutableMapOf<String, String>()
        val requestedOrder = mutableListOf<String>()
        val requestedIds = mutableSetOf<String>()
        coordinates.forEach { coordStr ->
            val isModule = LumePaths.isModuleReference(coordStr) || coordStr.startsWith("project(")
            // For testFixtures(":core") the text after the opening parenthesis is cut at the last
            // closing one and stripped of quotes, leaving :core as the inner path.
            val testFixturesInnerPath = if (coordStr.startsWith("testFixtures(")) {
                coordStr.substringAfter("testFixtures(").substringBeforeLast(")").trim('"', '\'')
            } else null
            val isTestFixturesModule = testFixturesInnerPath != null &&
                (LumePaths.isModuleReference(testFixturesInnerPath) || testFixturesInnerPath.startsWith("project("))

            if (!isModule && !isTestFixturesModule) {
                try {
                    val pc = parseCoordinate(coordStr)
                    // The id carries a classifier after a double colon, so com.a:b:1.0:sources
                    // becomes com.a:b::sources, keeping classified artifacts apart from the plain
                    // one.
                    val id = "${pc.groupId}:${pc.artifactId}${if (pc.classifier != null) "::${pc.classifier}" else ""}"
                    if (requestedIds.add(id)) {
                        requestedOrder.add(id)
                    }
                    // Only coordinates with an explicit version go into requestedVersions, so only
                    // those are later checked for being missing.
                    if (pc.version.isNotEmpty()) {
                        requestedVersions[id] = pc.version
                    }
                } catch (e: IllegalArgumentException) {}
            }
        }

        val externalCoords = coordinates.filter { LumePaths.isExternalDependency(it) }
        val deps = parseCoordinates(externalCoords)
        val resolved = try {
            runBlocking { coreResolver.resolveAndDownload(deps, resolutionContextFactory(), listenerFactory?.invoke(null)) }
        } catch (e: Exception) {
            // Unlike resolve, a failure here aborts lock building instead of producing a partial
            // lock.
            throw RuntimeException("Failed to resolve dependencies for resolved dependencies file: $coordinates", e)
        }

        if (hydrateListener != null) {
            for (lib in resolved) {
                // The listener sees each resolved library's classpath as soon as resolution
                // finishes, before any lock records are built.
                hydrateListener.onLibraryReady(lib.classPathEntries)
            }
        }

        // Maps each coordinate to its resolved version so transitive references can be written
        // with versions; if a coordinate occurs twice, the later entry wins.
        val versionMap = resolved
            .mapNotNull { lib -> val coord = lib.coordinate; val ver = lib.version; if (coord != null && ver != null) coord to ver else null }
            .toMap()

        val consumed = mutableSetOf<String>()
        // Sorting by versioned identity and then type, followed by distinctBy, keeps exactly one
        // library per identity: the one whose type sorts first.
        val locks = resolved.asSequence()
            .filter { it.coordinate != null && it.version != null }
            .sortedWith(
                compareBy<ResolvedLibrary>(
                    { it.coordinate!!.toIdentityIdentifier(it.version) },
                    { it.type }
                )
            )
            .distinctBy { it.coordinate!!.toIdentityIdentifier(it.version) }
            .mapNotNull { lib -> createDependencyLock(lib, requestedVersions, consumed, versionMap) }
            .toList()

        // A versioned request counts as found only if some lock record consumed its key, directly
        // or through a -jvm or -android variant.
        val missingRequested = requestedVersions.keys.filter { it !in consumed }
        if (missingRequested.isNotEmpty()) {
            reportUnresolvedDependencies(missingRequested)
        }

        // Sorting by id first fixes the order of the transitive half, since partition keeps the
        // incoming order in both lists.
        val (direct, transitive) = locks.sortedBy { it.id }.partition { lock ->
            val pc = MavenCoordinate.parse(lock.id)
            val key = pc.toIdentityIdentifier()
            // A record is direct when its versionless identity was requested, or when stripping
            // -jvm or -android from it yields a requested identity.
            if (key in requestedIds) true
            else key?.removeSuffix("-jvm")?.removeSuffix("-android")?.let { it in requestedIds } ?: false
        }

        // Sort direct dependencies by their original order in coordinates, which holds ids without
        // versions
        val sortedDirect = direct.sortedBy { requestedOrder.indexOf(MavenCoordinate.parse(it.id).toIdentityIdentifier()) }

        return sortedDirect + transitive
    }

    /**
     * Returns null when the identity cannot be formed or no artifact file exists in the cache, so
     * that library is left out of the lock.
     */
    private fun createDependencyLock(
        lib: ResolvedLibrary,
        requestedVersions: Map<String, String>,
        consumed: MutableSet<String>,
        versionMap: Map<MavenCoordinate, String>
    ): DependencyDef? {
        // The caller has already filtered out libraries without a coordinate or version, so these
        // assertions hold.
        val coord = lib.coordinate!!
        val version = lib.version!!
        val artifactExt = lib.type.extension

        // This is where the core resolver's cache keeps the primary artifact; its existence
        // decides whether a primary entry is recorded.
        val primaryFile = coreResolver.cache.getCachedPath(coord, version, artifactExt)

        val id = coord.toIdentityIdentifier(version)
        if (id == null) {
            reporter.report("DependencyResolutionError", Severity.ERROR, 
                "Coordinate contains illegal characters for resolved dependencies file: $coord")
            return null
        }

        // The versionless key is the one requestedVersions uses; when it cannot be formed the
        // versioned id stands in.
        val ordKey = coord.toIdentityIdentifier() ?: id
        var requested = requestedVersions[ordKey]
        if (requested != null) {
            consumed.add(ordKey)
        }
        // Map KMP variants back to root requested coordinates
        val baseOrdKey = ordKey.removeSuffix("-jvm").removeSuffix("-android")
        // A KMP variant takes the requested version of its base coordinate when it has none of its
        // own, and marks the base as consumed.
        if (requestedVersions.containsKey(baseOrdKey)) {
            requested = requested ?: requestedVersions[baseOrdKey]
            consumed.add(baseOrdKey)
        }

        val repo = lib.repository
        val artifacts = mutableMapOf<String, LockArtifact>()

        if (primaryFile.exists()) {
            // With repository R, group com.a, artifact b, version 1.0, classifier x and extension
            // jar this yields R/com/a/b/1.0/b-1.0-x.jar; with no repository the URL is empty and
            // downloads later fall back to searching by cache path.
            val url = if (repo != null) {
                val groupPath = coord.groupId.replace('.', '/')
                val classifierStr = if (coord.classifier != null) "-${coord.classifier}" else ""
                "${repo.url}${if (repo.url.endsWith("/")) "" else "/"}$groupPath/${coord.artifactId}/${version}/${coord.artifactId}-${version}${classifierStr}.$artifactExt"
            } else ""
            // AAR libraries also record their extracted directory, relative to the cache root like
            // every other path in the lock.
            val extractedDir = if (lib.type == ArtifactType.AAR) {
                val dir = coreResolver.cache.getExtractedAarDir(coord, version)
                // Backslashes become forward slashes so paths written on Windows read the same on
                // other systems.
                coreResolver.cacheDir.toPath().relativize(dir.toPath()).toString().replace('\\', '/')
            } else null
            artifacts[artifactExt] = LockArtifact(
                url = url,
                sha256 = HashUtils.sha256(primaryFile),
                cachePath = coreResolver.cacheDir.toPath().relativize(primaryFile.toPath()).toString().replace('\\', '/'),
                extracted = extractedDir
            )
        } else {
            // Platform and constraint-only libraries carry no artifact file, so their absence is
            // not an error.
            if (!lib.isPlatform && !lib.isConstraintOnly) {
                reporter.report("DependencyResolutionError", Severity.ERROR, "FILE MISSING for $coord:$version at ${primaryFile.absolutePath} (type ${lib.type})")
            }
        }

        // POM and Gradle module metadata files are recorded next to the primary artifact when
        // cached; their URLs never carry a classifier.
        coreResolver.cache.getCachedPath(coord, version, "pom").let { pomFile ->
            if (pomFile.exists()) {
                val url = if (repo != null) {
                    val groupPath = coord.groupId.replace('.', '/')
                    "${repo.url}${if (repo.url.endsWith("/")) "" else "/"}$groupPath/${coord.artifactId}/${version}/${coord.artifactId}-${version}.pom"
                } else ""
                artifacts["pom"] = LockArtifact(
                    url = url,
                    sha256 = HashUtils.sha256(pomFile),
                    cachePath = coreResolver.cacheDir.toPath().relativize(pomFile.toPath()).toString().replace('\\', '/')
                )
            }
        }

        coreResolver.cache.getCachedPath(coord, version, "module").let { moduleFile ->
            if (moduleFile.exists()) {
                val url = if (repo != null) {
                    val groupPath = coord.groupId.replace('.', '/')
                    "${repo.url}${if (repo.url.endsWith("/")) "" else "/"}$groupPath/${coord.artifactId}/${version}/${coord.artifactId}-${version}.module"
                } else ""
                artifacts["module"] = LockArtifact(
                    url = url,
                    sha256 = HashUtils.sha256(moduleFile),
                    cachePath = coreResolver.cacheDir.toPath().relativize(moduleFile.toPath()).toString().replace('\\', '/')
                )
            }
        }

        // A library with no cached file of any kind produces no lock record.
        if (artifacts.isEmpty()) return null

        // A sorted map gives a stable artifact order in the written lock.
        val sortedArtifacts: Map<String, LockArtifact> = artifacts.toSortedMap<String, LockArtifact>()

        return DependencyDef(
            id = id,
            requestedVersion = requested,
            resolvedVersion = version,
            artifacts = sortedArtifacts,
            isPlatform = lib.isPlatform,
            isConstraintOnly = lib.isConstraintOnly,
            transitiveDependencies = lib.transitiveDependencies
                .mapNotNull { dep ->
                    val v = versionMap[dep]
                    dep.toIdentityIdentifier(v)
                }
                .distinct()
                .sortedBy { it }
        )
    }

    /**
     * Looks in lightbuild.yaml first and in project.lightbuild.yaml only when the first does not
     * exist; returns null without a project directory or either file.
     */
    private fun getCoordinateLocation(coordinate: String): ProblemLocation? {
        val dir = projectDir ?: return null
        val yamlFile = File(dir, "lightbuild.yaml").let { if (it.exists()) it else File(dir, "project.lightbuild.yaml") }
        if (!yamlFile.exists()) return null

        yamlFile.useLines { lines ->
            lines.forEachIndexed { index, line ->
                if (line.contains(coordinate)) {
                    // forEachIndexed counts from zero, so one is added to give the line number.
                    return ProblemLocation(yamlFile, index + 1)
                }
            }
        }
        return ProblemLocation(yamlFile)
    }
    /**
     * Module references are filtered out before parsing; each other coordinate that fails to parse
     * is reported with its YAML location and dropped, so one bad entry does not stop the rest.
     */
    private fun parseCoordinates(coordinates: Iterable<String>): List<Dependency> =
        coordinates
            .filter { !LumePaths.isModuleReference(it) }
            .mapNotNull { coord ->
                try {
                    // The MavenVersion is built only for its check and then discarded; an empty
                    // version skips the check.
                    val parsed = parseCoordinate(coord)
                    // Validates the version string
                    if (parsed.version.isNotEmpty()) MavenVersion(parsed.version)
                    // An @aar suffix forces the AAR type; otherwise parseCoordinate always
                    // supplies jar as the extension.
                    val type = if (coord.endsWith("@aar")) ArtifactType.AAR else ArtifactType.fromExtension(parsed.extension)
                    Dependency.Maven(
                        coordinate = MavenCoordinate(parsed.groupId, parsed.artifactId, parsed.classifier, type.extension),
                        version = parsed.version,
                        type = type,
                        isPlatform = parsed.isPlatform
                    )
                } catch (e: IllegalArgumentException) {
                    val location = getCoordinateLocation(coord)
                    reporter.report("DependencyResolutionError", Severity.ERROR, "Invalid dependency '$coord': ${e.message}", location = location)
                    null
                }
            }

    public companion object {
        /**
         * Shared by every resolver in the process, so at most 32 fetches are opened at once.
         */
        private val downloadSemaphore = Semaphore(32)

        fun create(
            repositories: List<MavenRepository> = emptyList(),
            cacheDirOverride: File? = null,
            resolutionContextFactory: () -> ResolutionContext = { ResolutionContext.DEFAULT },
            projectDir: File? = null,
            useLockFile: Boolean = true,
            reporter: ProblemReporter,
            listenerFactory: ((scopeName: String?) -> ResolutionListener?)? = null,
        ): LumeDependencyResolver {
            // The cache directory is created up front so later relative-path and download steps
            // can rely on it.
            val cacheDir = LumeCache.getCacheDir(cacheDirOverride)
            if (!cacheDir.exists()) cacheDir.mkdirs()

            // An empty repository list falls back to the library's default repositories.
            val actualRepositories = repositories.ifEmpty { MavenRepository.DEFAULT_REPOSITORIES }
            return LumeDependencyResolver(
                coreResolver = org.melrator.core.dependencies.DependencyResolver(cacheDir, actualRepositories),
                resolutionContextFactory = resolutionContextFactory,
                projectDir = projectDir,
                useLockFile = useLockFile,
                reporter = reporter,
                listenerFactory = listenerFactory
            )
        }

        /**
         * Parses group:artifact[:version[:classifier]], throwing IllegalArgumentException for
         * project references, fewer than two parts or dynamic versions.
         */
        fun parseCoordinate(coord: String): ParsedCoordinate {
            // Anything from the first @ on is dropped, so com.a:b:1.0@aar parses as com.a:b:1.0.
            val clean = coord.trim().substringBefore("@")

            if (clean.startsWith("project(") || clean.startsWith("testFixtures(") || LumePaths.isModuleReference(clean)) {
                throw IllegalArgumentException("Invalid Maven coordinate: $coord. Project dependencies should be handled by the build engine.")
            }

            val parts = clean.split(":")
            if (parts.size < 2) throw IllegalArgumentException("Invalid coordinate format: $coord")

            val groupId = parts[0]
            val artifactId = parts[1]
            // com.a:b gives an empty version and a null classifier; an empty fourth part such as
            // com.a:b:1.0: also yields a null classifier.
            val version = parts.getOrNull(2) ?: ""
            val classifier = parts.getOrNull(3)?.takeIf { it.isNotEmpty() }

            // Versions such as 1.+ or [1.0,2.0) are rejected so that every resolved version is
            // fixed.
            if (version.isNotEmpty() && (version.contains("+") || version.contains("[") || version.contains("("))) {
                throw IllegalArgumentException("Dynamic versions and ranges are not supported in Lume modules: $coord. Use a specific version.")
            }

            return ParsedCoordinate(
                groupId = groupId,
                artifactId = artifactId,
                version = version,
                classifier = classifier,
                isPlatform = false,
                extension = "jar"
            )
        }

        /**
         * Builds a classpath for every source set in the lock without a resolver instance, using
         * its own cache and client; unlike resolveFromLockfile it applies no compile or runtime
         * flag filtering.
         */
        fun resolveLockfile(
            lockFile: File,
            repositories: List<MavenRepository>,
            reporter: ProblemReporter,
            cacheDirOverride: File? = null,
        ): Map<String, DependencyResolutionResult> {
            val lock = YamlParser.parseLockfile(lockFile, reporter) ?: return emptyMap()
            val cacheDir = LumeCache.getCacheDir(cacheDirOverride)

            val cache = LocalCache(cacheDir)
            val client = RepositoryClient()

            val result = mutableMapOf<String, DependencyResolutionResult>()

            for ((sourceSetName, entries) in lock.sourceSets) {
                val classPath = mutableListOf<File>()
                val unresolved = mutableListOf<String>()

                for (entry in entries) {
                    // Entries without an id, or whose id has no dependency record, are skipped
                    // silently.
                    val depId = entry.id ?: continue
                    val depLock = lock.dependencies.firstOrNull { it.id == depId } ?: continue

                    // Each dependency is downloaded in its own blocking call, so dependencies are
                    // handled one after another.
                    val results = runBlocking { downloadLockfileDependencies(depLock, cacheDir, client, repositories, reporter, null) }
                    if (results.isEmpty()) {
                        unresolved.add(depLock.id)
                        continue
                    }
                    val primaryArtifact = depLock.primaryArtifact ?: continue
                    val primaryFile = results[primaryArtifact] ?: continue

                    val ext = primaryArtifact.cachePath.substringAfterLast('.')
                    val type = ArtifactType.fromExtension(ext)
                    val coord = MavenCoordinate.parse(depLock.id)
                    val handler = ArtifactHandlerRegistry.getHandler(type)
                    val cp = handler.getCompileClasspath(primaryFile, coord, depLock.resolvedVersion!!, cache)
                    classPath.addAll(cp)
                }

                result[sourceSetName] = DependencyResolutionResult(classPath, unresolved)
            }

            return result
        }

        /**
         * Finds the first locked dependency owning an artifact with this exact cache path,
         * downloads all of that dependency's artifacts and returns the file for the requested
         * path, or null if it failed.
         */
        fun resolveLockfileRelativePath(
            lockFile: File,
            cachePath: String,
            repositories: List<MavenRepository>,
            reporter: ProblemReporter,
            cacheDirOverride: File? = null,
        ): File? {
            val lock = YamlParser.parseLockfile(lockFile, reporter) ?: return null
            val depLock = lock.dependencies.firstOrNull { dep -> dep.artifacts.values.any { it.cachePath == cachePath } } ?: return null
            val downloaded = runBlocking {
                downloadLockfileDependencies(depLock, LumeCache.getCacheDir(cacheDirOverride), RepositoryClient(), repositories, reporter, null)
            }
            return downloaded.entries.firstOrNull { it.key.cachePath == cachePath }?.value
        }

        /**
         * Artifacts are handled one after another on the IO dispatcher; any artifact that fails is
         * left out of the map, so an empty map means all failed.
         */
        internal suspend fun downloadLockfileDependencies(
            depLock: DependencyDef,
            cacheDir: File,
            client: RepositoryClient,
            repositories: List<MavenRepository>,
            reporter: ProblemReporter,
            listener: ResolutionListener?
        ): Map<LockArtifact, File> = withContext(Dispatchers.IO) {
            depLock.artifacts.values
                .mapNotNull { artifact ->
                    resolveAndDownloadArtifact(depLock.id, artifact, cacheDir, client, repositories, reporter, listener)
                        ?.let { artifact to it }
                }
                .toMap()
        }

        internal suspend fun resolveAndDownloadArtifact(
            depLockId: String,
            artifact: LockArtifact,
            cacheDir: File,
            client: RepositoryClient,
            repositories: List<MavenRepository>,
            reporter: ProblemReporter,
            listener: ResolutionListener?
        ): File? {
            // The recorded cache path is resolved against the cache root and normalised; a path
            // such as ../x that leaves the root is reported and refused.
            val file = File(cacheDir, artifact.cachePath)
            val basePath = cacheDir.toPath().toAbsolutePath().normalize()
            if (!file.toPath().toAbsolutePath().normalize().startsWith(basePath)) {
                reporter.report("FetchError", Severity.ERROR, "Cache path for $depLockId points outside the cache directory: ${artifact.cachePath}")
                return null
            }
            // A present, non-empty file is reused as is, without checking its hash against the
            // lock.
            if (!checkExistingArtifactValid(file)) {
                return downloadAndCacheArtifact(depLockId, artifact, file, client, repositories, reporter, listener)
            }
            return file
        }

        private fun checkExistingArtifactValid(file: File): Boolean {
            // A zero-length file counts as absent so an empty leftover from an earlier failure is
            // fetched again.
            return file.exists() && file.length() > 0
        }

        private suspend fun downloadAndCacheArtifact(
            depLockId: String,
            artifact: LockArtifact,
            file: File,
            client: RepositoryClient,
            repositories: List<MavenRepository>,
            reporter: ProblemReporter,
            listener: ResolutionListener?
        ): File? {
            // The permit covers only opening the fetch; copying the stream to disk happens after
            // it is released.
            val res = downloadSemaphore.withPermit {
                var res: RepositoryClient.FetchResult.Success? = null

                if (artifact.url.isNotEmpty()) {
                    // The recorded URL is tried first, with the repository that matches it if any;
                    // on failure each repository is asked for the cache path in list order and the
                    // first success wins.
                    val exactRepo = repositories.find { it.matchesArtifactUrl(artifact.url) }
                    res = client.fetch(artifact.url, exactRepo) as? RepositoryClient.FetchResult.Success
                }

                if (res == null) {
                    for (repo in repositories) {
                        val fresh = client.fetchFile(repo, artifact.cachePath)
                        if (fresh is RepositoryClient.FetchResult.Success) {
                            res = fresh
                            break
                        }
                    }
                }
                res
            } ?: return null

            file.parentFile.mkdirs()
            // The temporary file sits in the target directory, so the later move stays on one file
            // system and readers never see a partial artifact under the final name.
            val tmp = File.createTempFile("lume-download-", ".tmp", file.parentFile)
            val coord = MavenCoordinate.parse(depLockId)
            val fname = file.name
            // The repository passed to the listener falls back to Maven Central when none matches
            // the recorded URL.
            val repo = repositories.find { it.matchesArtifactUrl(artifact.url) } ?: MavenRepository.MAVEN_CENTRAL

            // The version reported to the listener is the text after the last colon of the id.
            listener?.onDownloadStarted(coord, depLockId.substringAfterLast(':'), fname, repo)

            try {
                ProgressTrackingInputStream(
                    res.stream,
                    res.contentLength,
                    listener,
                    coord,
                    depLockId.substringAfterLast(':'),
                    fname
                ).use { trackingInput ->
                    FileOutputStream(tmp).use { out -> trackingInput.copyTo(out) }
                }
                listener?.onDownloadCompleted(coord, depLockId.substringAfterLast(':'), fname)

                // Verify checksum
                if (artifact.sha256.isNotEmpty()) {
                    val actualChecksum = HashUtils.sha256(tmp)
                    if (actualChecksum != artifact.sha256) {
                        reporter.report("FetchError", Severity.ERROR, "Downloaded checksum mismatch for $depLockId: expected ${artifact.sha256}, got $actualChecksum.")
                        tmp.delete()
                        return null
                    }
                }

                if (!moveTempFileToCache(tmp, file, reporter)) return null
                return file
            } catch (e: Exception) {
                // Any failure during copy, hashing or listener callbacks is reported and the
                // temporary file is removed.
                reporter.report("FetchError", Severity.ERROR, "Failed to download resolved dependency ${artifact.url}: ${e.message}", e)
                if (tmp.exists()) tmp.delete()
                return null
            }
        }

        /**
         * Retries the move up to five times, waiting 50, 100, 150, 200 and 250 ms after successive
         * failures, so up to 750 ms in all; after the last failure it reports, deletes the
         * temporary file and returns false.
         */
        private suspend fun moveTempFileToCache(tmp: File, file: File, reporter: ProblemReporter): Boolean {
            try {
                var lastException: Exception? = null
                for (i in 1..5) {
                    try {
                        // REPLACE_EXISTING lets a fresh download overwrite an empty or stale file
                        // already at the target path.
                        Files.move(
                            tmp.toPath(),
                            file.toPath(),
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                        return true
                    } catch (e: Exception) {
                        lastException = e
                        delay((50 * i).toDuration(DurationUnit.MILLISECONDS))
                    }
                }
                throw lastException ?: IOException("Failed to move $tmp to $file after 5 retries")
            } catch (e: Exception) {
                reporter.report("FetchError", Severity.ERROR, "Failed to move downloaded file to cache ${file.absolutePath}: ${e.message}", e)
                tmp.delete()
                return false
            }
        }
    }

    /**
     * Result of parseCoordinate; parseCoordinate always sets isPlatform to false and extension to
     * jar.
     */
    data class ParsedCoordinate(
        val groupId: String,
        val artifactId: String,
        val version: String,
        val classifier: String?,
        val isPlatform: Boolean,
        val extension: String = "jar",
    )
}
