/*
 * Resolves Maven dependency lists into ResolvedLibrary entries, with local JAR and AAR files
 * appended at the end. Both public entry points run through executeResolutionPipeline. It checks a
 * per-key cache, locks a striped mutex and builds the dependency graph. It picks versions, walks
 * reachability from the direct Maven dependencies, and then hands control to a mode-specific step.
 * resolve builds libraries from paths in the local cache, while resolveAndDownload fetches
 * artifacts through the downloader first. Both modes then compute transitive coordinates with
 * getFlattenedTransitive.
 */
package org.melrator.core.dependencies

import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import java.util.Collections
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.melrator.core.dependencies.cache.AarExtractor
import org.melrator.core.dependencies.cache.LocalCache
import org.melrator.core.dependencies.graph.DependencyGraphBuilder
import org.melrator.core.dependencies.graph.DependencyMetadataCache
import org.melrator.core.dependencies.graph.DependencyNode
import org.melrator.core.dependencies.graph.VersionResolver
import org.melrator.core.dependencies.handler.ArtifactHandlerRegistry
import org.melrator.core.dependencies.model.ArtifactType
import org.melrator.core.dependencies.model.Dependency
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.model.ResolutionContext
import org.melrator.core.dependencies.model.ResolvedLibrary
import org.melrator.core.dependencies.network.ArtifactDownloader
import org.melrator.core.dependencies.network.RepositoryClient

class DependencyResolver(
    val cacheDir: File,
    val repositories: List<MavenRepository>,
    val client: RepositoryClient = RepositoryClient(),
    val cache: LocalCache = LocalCache(cacheDir),
    private val downloader: ArtifactDownloader = ArtifactDownloader(cache, client, repositories)
) {

    constructor(cacheDir: File, repositories: List<MavenRepository>) : this(cacheDir, repositories, RepositoryClient())

    private val sharedMetadataCache = DependencyMetadataCache()
    private val versionResolver = VersionResolver()

    /**
     * Keys are the dependency set plus context, so order and duplicates in the input list do not
     * change the key; synchronizedMap only serializes single get and put calls, and the mutexes
     * below guard the compute step.
     */
    private val resolveGraphCache = Collections.synchronizedMap(LruCache<Pair<Set<Dependency>, ResolutionContext>, List<ResolvedLibrary>>(100))
    private val resolveCache = Collections.synchronizedMap(LruCache<Pair<Set<Dependency>, ResolutionContext>, List<ResolvedLibrary>>(100))
    
    /**
     * Lock striping: unrelated keys can share one of the 64 mutexes and then wait on each other,
     * but equal keys always map to the same mutex.
     */
    private val resolveGraphMutexes = Array(64) { Mutex() }
    private val resolveMutexes = Array(64) { Mutex() }

    internal fun getResolveGraphMutex(key: Any): Mutex {
        // Masking the sign bit keeps the index non-negative; a hashCode of -5 becomes 2147483643,
        // which is slot 59.
        val hash = key.hashCode() and 0x7FFFFFFF
        return resolveGraphMutexes[hash % resolveGraphMutexes.size]
    }

    internal fun getResolveMutex(key: Any): Mutex {
        val hash = key.hashCode() and 0x7FFFFFFF
        return resolveMutexes[hash % resolveMutexes.size]
    }

    /**
     * A fresh builder is made per call, while sharedMetadataCache lets metadata fetched in earlier
     * calls be reused. Only Maven dependencies enter the graph, and local files are added later.
     * The listener hears about every resolved coordinate before the pair of nodes and versions is
     * returned.
     */
    private suspend fun internalResolveGraph(
        dependencies: List<Dependency>,
        context: ResolutionContext,
        listener: ResolutionListener?
    ): Pair<Collection<DependencyNode>, Map<MavenCoordinate, String>> {
        val remoteDeps = dependencies.filterIsInstance<Dependency.Maven>()

        val graphBuilder = DependencyGraphBuilder(
            client = client,
            repositories = repositories,
            metadataCache = sharedMetadataCache,
            cache = cache
        )
        val nodes = graphBuilder.build(remoteDeps, context, listener)

        val resolvedVersions = versionResolver.resolve(nodes, context, listener)

        listener?.let { resolvedVersions.forEach { (coord, ver) -> it.onDependencyResolved(coord, ver) } }
        
        return Pair(nodes, resolvedVersions)
    }

    private suspend fun executeResolutionPipeline(
        dependencies: List<Dependency>,
        context: ResolutionContext,
        listener: ResolutionListener?,
        cacheMap: MutableMap<Pair<Set<Dependency>, ResolutionContext>, List<ResolvedLibrary>>,
        mutexProvider: (Pair<Set<Dependency>, ResolutionContext>) -> Mutex,
        processReachableNodes: suspend ( 
            nodes: Collection<DependencyNode>,
            resolvedVersions: Map<MavenCoordinate, String>,
            reachable: Set<MavenCoordinate>
        ) -> MutableList<ResolvedLibrary>
    ): List<ResolvedLibrary> {
        val cacheKey = dependencies.toSet() to context
        
        // Fast path without locking; listeners still get a started and completed pair, with the
        // cached size, so callers see the same event sequence on a hit.
        cacheMap[cacheKey]?.let { 
            val remoteDeps = dependencies.filterIsInstance<Dependency.Maven>()
            listener?.onResolutionStarted(remoteDeps.size)
            listener?.onResolutionCompleted(it.size)
            return it 
        }

        return mutexProvider(cacheKey).withLock {
            // Checked again under the lock so a caller that waited while another coroutine
            // computed the same key reuses that result instead of resolving twice.
            cacheMap[cacheKey]?.let {
                val remoteDeps = dependencies.filterIsInstance<Dependency.Maven>()
                listener?.onResolutionStarted(remoteDeps.size)
                listener?.onResolutionCompleted(it.size)
                return@withLock it
            }

            val remoteDeps = dependencies.filterIsInstance<Dependency.Maven>()
            listener?.onResolutionStarted(remoteDeps.size)

            var resultSize = 0
            try {
                val (nodes, resolvedVersions) = internalResolveGraph(dependencies, context, listener)
                val reachable = getReachableCoordinates(dependencies, nodes, resolvedVersions)
                    
                val result = processReachableNodes(nodes, resolvedVersions, reachable)
                
                addLocalDependencies(dependencies, result)

                // The cache is written only after success; a failed resolution, or one that
                // reported errors, leaves no entry, and the next call retries.
                if (listener?.hasErrors != true) cacheMap[cacheKey] = result
                resultSize = result.size
                return@withLock result
            } finally {
                // Runs on success and on exceptions; a thrown error reports a size of 0 because
                // resultSize is only set after the result is built.
                listener?.onResolutionCompleted(resultSize)
            }
        }
    }

    /**
     * Reads artifact paths from the local cache and downloads nothing; a library whose file is
     * missing there still gets an entry built from the expected paths.
     */
    suspend fun resolve(
        dependencies: List<Dependency>,
        context: ResolutionContext = ResolutionContext.DEFAULT,
        listener: ResolutionListener? = null
    ): List<ResolvedLibrary> {
        return executeResolutionPipeline(
            dependencies, context, listener, resolveGraphCache, ::getResolveGraphMutex
        ) { nodes, resolvedVersions, reachable ->
            val result = mutableListOf<ResolvedLibrary>()
            
            val nodesByCoordAndVer = nodes.groupBy { it.coordinate to it.resolvedVersion }
            val artifactCoords = filterArtifactCoords(reachable, resolvedVersions, nodesByCoordAndVer)

            // Coordinates with no resolved version or no node at that version are skipped silently
            // here, unlike resolveAndDownload, which reports them.
            for (coord in artifactCoords) {
                val ver = resolvedVersions[coord] ?: continue
                val candidateNodes = nodesByCoordAndVer[coord to ver] ?: continue
                val node = findPrimaryNode(candidateNodes)
                result.add(node.toResolvedLibrary(ver, artifactCoords))
            }
            result
        }
    }

    suspend fun resolveAndDownload(
        dependencies: List<Dependency>,
        context: ResolutionContext = ResolutionContext.DEFAULT,
        listener: ResolutionListener? = null
    ): List<ResolvedLibrary> {
        return executeResolutionPipeline(
            dependencies, context, listener, resolveCache, ::getResolveMutex
        ) { nodes, resolvedVersions, reachable ->
            val nodesByCoordAndVer = nodes.groupBy { it.coordinate to it.resolvedVersion }
            val artifactCoords = filterArtifactCoords(reachable, resolvedVersions, nodesByCoordAndVer)

            // A coordinate counts as unresolved when no node exists at its resolved version or
            // every such node lacks a repository; each one gets its own error report naming the
            // searched repository URLs.
            val unresolvedArtifactCoords = artifactCoords.filter { coord ->
                val ver = resolvedVersions[coord]
                val candidateNodes = nodesByCoordAndVer[coord to ver]
                candidateNodes == null || candidateNodes.all { it.repository == null }
            }

            if (unresolvedArtifactCoords.isNotEmpty()) {
                val repoUrls = repositories.joinToString(", ") { it.url }
                val searchedIn = if (repoUrls.isNotEmpty()) ". Searched in: $repoUrls" else ""
                for (coord in unresolvedArtifactCoords) {
                    val ver = resolvedVersions[coord]
                    listener?.report("DependencyResolutionError", Severity.ERROR, "No repository found for $coord:$ver$searchedIn")
                }
            }

            // Only nodes at the winning version that have a repository are downloaded, so the
            // coordinates reported above are left out of the download.
            val reachableNodes = nodes.filter { node ->
                artifactCoords.contains(node.coordinate) && 
                node.resolvedVersion == resolvedVersions[node.coordinate] &&
                node.repository != null
            }
            
            downloader.downloadAll(
                resolvedNodes = reachableNodes,
                resolvedVersions = resolvedVersions,
                listener = listener
            ).map { lib ->
                val coord = lib.coordinate ?: return@map lib
                val ver = lib.version ?: return@map lib
                
                // O(1) lookup for transitives
                val candidateNodes = nodesByCoordAndVer[coord to ver] ?: return@map lib
                val node = findPrimaryNode(candidateNodes)
                val transitive = getFlattenedTransitive(node, artifactCoords)
                lib.copy(transitiveDependencies = transitive)
            }.toMutableList()
        }
    }

    /**
     * Priority order: a non-constraint JAR or AAR, then any node that is not constraint-only, is a
     * platform or is force-included, then simply the first node. For example, a constraint-only
     * POM node and a regular AAR node yield the AAR. An empty list throws.
     */
    private fun findPrimaryNode(nodes: List<DependencyNode>): DependencyNode {
        return nodes.find { !it.isConstraintOnly && (it.type == ArtifactType.JAR || it.type == ArtifactType.AAR) }
            ?: nodes.find { !it.isConstraintOnly || it.isPlatform || it.forceInclude }
            ?: nodes.firstOrNull()
            ?: error("Empty nodes list for coordinate")
    }
    
    private fun DependencyNode.toResolvedLibrary(version: String, artifactCoords: Set<MavenCoordinate>): ResolvedLibrary {
        val actualType = type
        val actualExt = actualType.extension
        var artifactPath = cache.getCachedPath(resolvedCoordinate, version, actualExt)
        var effectiveType = actualType

        // When the jar is absent but an aar with the same coordinate and version is cached, the
        // library is treated as an AAR, so the AAR handler builds its classpath.
        if (actualExt == "jar" && !artifactPath.exists()) {
            val aarPath = cache.getCachedPath(resolvedCoordinate, version, "aar")
            if (aarPath.exists()) {
                artifactPath = aarPath
                effectiveType = ArtifactType.AAR
            }
        }

        val pomPath = cache.getCachedPath(resolvedCoordinate, version, "pom")

        val handler = ArtifactHandlerRegistry.getHandler(effectiveType)
        val classpathEntries = handler.getCompileClasspath(artifactPath, resolvedCoordinate, version, cache)

        return ResolvedLibrary(
            coordinate = resolvedCoordinate,
            version = version,
            type = effectiveType,
            repository = repository,
            localDirectory = cache.getArtifactDir(resolvedCoordinate, version),
            classPathEntries = classpathEntries,
            pomFile = pomPath,
            transitiveDependencies = getFlattenedTransitive(this, artifactCoords),
            isPlatform = isPlatform,
            isConstraintOnly = isConstraintOnly
        )
    }

    /**
     * Finds the nearest descendants of [node] in the transitive graph that are
     * themselves artifacts, matched by group, artifact and classifier.
     */
    fun getFlattenedTransitive(node: DependencyNode, artifactCoords: Set<MavenCoordinate>): List<MavenCoordinate> {
        // Use a Set of triples for faster lookup in the BFS loop
        val artifactIdentities = artifactCoords.map { Triple(it.groupId, it.artifactId, it.classifier) }.toSet()
        // Breadth-first walk from the node's direct children. It stops at the first artifact on
        // each path and looks through anything else. For A to B to C, where only C matches an
        // artifact identity, C is listed and B is not. Version is ignored when matching.
        val flattenedTransitive = mutableSetOf<MavenCoordinate>()
        
        val queue = ArrayDeque<DependencyNode>()
        queue.addAll(node.dependencies)
        
        val visited = mutableSetOf<MavenCoordinate>()
        
        while (queue.isNotEmpty()) {
            val child = queue.removeFirst()
            // The visited check stops cycles and repeated expansion of shared subtrees; it keys on
            // the full coordinate.
            if (!visited.add(child.coordinate)) continue
            
            // Compare only identity parts (group, artifact, classifier)
            val isArtifact = artifactIdentities.contains(
                Triple(child.coordinate.groupId, child.coordinate.artifactId, child.coordinate.classifier)
            )
            
            if (isArtifact) {
                flattenedTransitive.add(child.coordinate)
            } else {
                queue.addAll(child.dependencies)
            }
        }
        return flattenedTransitive.toList()
    }

    /**
     * Drops reachable coordinates that have no resolved version. A coordinate also goes when its
     * nodes at that version are all constraint-only without a repository, since those have no
     * artifact of their own to list.
     */
    private fun filterArtifactCoords(
        reachable: Set<MavenCoordinate>,
        resolvedVersions: Map<MavenCoordinate, String>,
        nodesByCoordAndVer: Map<Pair<MavenCoordinate, String?>, List<DependencyNode>>
    ): Set<MavenCoordinate> {
        return reachable.filter { coord ->
            // O(1) lookup
            val ver = resolvedVersions[coord]
            val nodes = if (ver != null) nodesByCoordAndVer[coord to ver] else null
            
            nodes?.any { 
                // Keep non-constraint nodes OR constraint nodes WITH repository
                !it.isConstraintOnly || it.repository != null 
            } ?: false
        }.toSet()
    }

    /**
     * Breadth-first walk from the direct Maven coordinates that follows edges only from nodes at
     * the resolved version. If X resolved to 2.0 with X 1.0 depending on Y and X 2.0 on Z, Z
     * becomes reachable and Y does not, unless another path leads to it.
     */
    private fun getReachableCoordinates(
        dependencies: List<Dependency>,
        nodes: Collection<DependencyNode>,
        resolvedVersions: Map<MavenCoordinate, String>
    ): Set<MavenCoordinate> {
        val reachable = mutableSetOf<MavenCoordinate>()
        val queue = ArrayDeque<MavenCoordinate>()
        for (dep in dependencies) {
            if (dep is Dependency.Maven) {
                reachable.add(dep.coordinate)
                queue.add(dep.coordinate)
            }
        }
        val nodesByCoordAndVer = nodes.groupBy { it.coordinate to it.resolvedVersion }
        while (queue.isNotEmpty()) {
            val coord = queue.removeFirst()
            // A coordinate with no resolved version stays in the reachable set but is not expanded
            // further.
            val ver = resolvedVersions[coord] ?: continue
            val targetNodes = nodesByCoordAndVer[coord to ver] ?: emptyList()
            for (node in targetNodes) {
                for (child in node.dependencies) {
                    if (reachable.add(child.coordinate)) queue.add(child.coordinate)
                }
            }
        }
        return reachable
    }

    /**
     * Local entries are appended after the Maven results, so they are also stored in the
     * resolution cache with them. They carry no coordinate, version or POM.
     */
    private fun addLocalDependencies(dependencies: List<Dependency>, results: MutableList<ResolvedLibrary>) {
        val localJars = dependencies.filterIsInstance<Dependency.LocalJar>()
        val localAars = dependencies.filterIsInstance<Dependency.LocalAar>()
        for (jar in localJars) {
            results.add(ResolvedLibrary(
                coordinate = null,
                version = null,
                type = ArtifactType.JAR,
                repository = null,
                localDirectory = jar.file.parentFile ?: jar.file,
                classPathEntries = listOf(jar.file),
                pomFile = null
            ))
        }
        for (aar in localAars) {
            // Including lastModified in the directory name means an edited AAR is extracted into a
            // fresh directory rather than reusing stale output.
            val localAarExtractDir = File(cacheDir, "local_extracted/${aar.file.name}_${aar.file.lastModified()}")
            // An existing AndroidManifest.xml serves as the marker of a completed extraction;
            // without it the AAR is extracted again.
            val cpEntries = if (localAarExtractDir.exists() && File(localAarExtractDir, "AndroidManifest.xml").exists()) {
                val entries = mutableListOf<File>()
                val classesJar = File(localAarExtractDir, "classes.jar")
                if (classesJar.exists()) entries.add(classesJar)
                val libsDir = File(localAarExtractDir, "libs")
                if (libsDir.exists() && libsDir.isDirectory) {
                    // listFiles returns null on an I/O error, and that case adds no entries.
                    libsDir.listFiles { _, name -> name.endsWith(".jar") }?.let { entries.addAll(it) }
                }
                entries
            } else {
                AarExtractor.extractCompileJars(aar.file, localAarExtractDir)
            }
            results.add(ResolvedLibrary(
                coordinate = null,
                version = null,
                type = ArtifactType.AAR,
                repository = null,
                localDirectory = aar.file.parentFile ?: aar.file,
                classPathEntries = cpEntries,
                pomFile = null
            ))
        }
    }
}
