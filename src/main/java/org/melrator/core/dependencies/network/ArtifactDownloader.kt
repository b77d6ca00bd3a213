/*
 * Downloads the metadata and binary files of resolved dependency nodes into a LocalCache and turns
 * each into a ResolvedLibrary. downloadAll picks one node per resolved coordinate and runs
 * downloadNode for each on the IO dispatcher, with a per-call semaphore capping how many run at
 * once. downloadNode holds a per-artifact mutex shared across instances. It serves the node from
 * cache when it can; otherwise it fetches module metadata, then the POM, then the binary from the
 * node's repository. Each download is stored in the cache and its progress and errors go to the
 * listener. createResolvedLibrary asks the handler registry for classpath entries. Any failure is
 * reported and yields null, which drops that node from the result.
 */
package org.melrator.core.dependencies.network

import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.cache.LocalCache
import org.melrator.core.dependencies.graph.DependencyNode
import org.melrator.core.dependencies.handler.ArtifactHandlerRegistry
import org.melrator.core.dependencies.model.ArtifactType
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.model.ResolvedLibrary
import org.melrator.core.dependencies.reportFetchError
import org.melrator.core.dependencies.reportStoreError

/**
 * Orchestrator for downloading Maven artifacts and metadata.
 * 
 * Downloads artifacts, Gradle module metadata and POMs with at most [parallelism]
 * downloads running at once, bounded by a [Semaphore].
 */
class ArtifactDownloader(
    private val cache: LocalCache,
    private val client: RepositoryClient,
    private val repositories: List<MavenRepository>,
    private val parallelism: Int = 80,
) {
    companion object {
        // Mutexes shared by all ArtifactDownloader instances, keyed by "group:artifact:version",
        // so the same artifact is never downloaded and stored by two coroutines at once.
        private val downloadMutexes = ConcurrentHashMap<String, Mutex>()
    }

    /**
     * Downloads all resolved nodes and converts them to [ResolvedLibrary].
     * 
     * Logic:
     * 1. Pick one node per resolved coordinate and version
     * 2. Use cached metadata (module or POM) and artifact if present
     * 3. Otherwise download module metadata, POM and artifact from the node's repository
     * 4. Report progress via listener
     */
    suspend fun downloadAll(
        resolvedNodes: Collection<DependencyNode>,
        resolvedVersions: Map<MavenCoordinate, String>,
        listener: ResolutionListener?
    ): List<ResolvedLibrary> = coroutineScope {
        // The semaphore is created per call, so the parallelism limit only bounds downloads within
        // one downloadAll call; two concurrent calls can each run that many.
        val semaphore = Semaphore(parallelism)

        val nodesToDownload = mutableListOf<DependencyNode>()
        // Every list in this map is non-empty and may mix nodes of different resolved versions, so
        // the fallback to nodes.first() below cannot throw.
        val nodesByCoord = resolvedNodes.groupBy { it.coordinate }

        // At most one node is selected per resolvedVersions entry, so the result never holds two
        // libraries for the same coordinate key; coordinates with no node at all are skipped
        // silently.
        for ((coord, ver) in resolvedVersions) {
            val nodes = nodesByCoord[coord] ?: continue
            // This can be empty when no node of the coordinate carries the chosen version, in
            // which case the last fallback picks a node of another version while the download
            // still uses ver.
            val matchingNodes = nodes.filter { it.resolvedVersion == ver }

            // Priority: 
            // 1. Node with repository and not just a constraint
            // 2. Node not just a constraint
            // 3. Node with repository
            // 4. Any matching node
            // 5. Any node of the coordinate
            val selectedNode = matchingNodes.firstOrNull { it.repository != null && !it.isConstraintOnly }
                ?: matchingNodes.firstOrNull { !it.isConstraintOnly }
                ?: matchingNodes.firstOrNull { it.repository != null }
                ?: matchingNodes.firstOrNull()
                ?: nodes.first()
            
            // Example: for nodes A (constraint only, has repository) and B (not a constraint, no
            // repository), rule 1 matches nothing and rule 2 picks B, so downloadNode later
            // succeeds only from cache or reports a missing repository.
            nodesToDownload.add(selectedNode)
        }

        nodesToDownload.map { node ->
            async(Dispatchers.IO) {
                semaphore.withPermit {
                    // The node came from nodesByCoord under the same coordinate key, so this
                    // lookup finds the loop's version; null results are removed by filterNotNull,
                    // so failed nodes simply vanish and the rest keep resolvedVersions' iteration
                    // order.
                    downloadNode(node, resolvedVersions[node.coordinate] ?: node.resolvedVersion ?: return@async null, listener)
                }
            }
        }.awaitAll().filterNotNull()
    }

    /**
     * Returns null after reporting through the listener on any failure; it may change node.type,
     * which the caller's node objects then reflect.
     */
    internal suspend fun downloadNode(
        node: DependencyNode,
        version: String,
        listener: ResolutionListener?
    ): ResolvedLibrary? {
        // Captured once, so later changes to node.type (the jar/aar fallback) do not change the
        // filenames built from packaging, including the one in the catch block.
        val packaging = node.type.extension
        val coord = node.resolvedCoordinate
        
        // Acquire per-artifact mutex so that multiple coroutines (or instances)
        // never download/store the same artifact at once.
        val mutexKey = "${coord.groupId}:${coord.artifactId}:$version"
        // computeIfAbsent is atomic, so racing coroutines get the same Mutex; the key ignores
        // classifier and packaging, so variants of one group:artifact:version serialize against
        // each other.
        val mutex = downloadMutexes.computeIfAbsent(mutexKey) { Mutex() }
        
        // The lock is held across all network calls, so a second request for the same artifact
        // waits and then usually takes the cache path; Mutex is not reentrant, so nothing inside
        // may call downloadNode for the same key.
        return mutex.withLock {
            try {
                // 1. Try cached metadata (module first, then POM) together with a cached binary
                val hasModule = cache.isCached(coord, version, "module")
                val hasPom = cache.isCached(coord, version, "pom")
                // The POM is preferred over module metadata when both are cached, as on the
                // network path below.
                val cachedMeta: File? = when {
                    hasPom -> cache.getCachedPath(coord, version, "pom")
                    hasModule -> cache.getCachedPath(coord, version, "module")
                    else -> null
                }

                // The fast path needs both metadata and a binary; having only metadata falls
                // through to the network steps, which reuse whatever is cached.
                if (cachedMeta != null) {
                    if (cache.isCached(coord, version, packaging)) {
                        val cachedBinary = cache.getCachedPath(coord, version, packaging)
                        // Cache hits report node.repository even when the files were first fetched
                        // from a different snapshot repository.
                        return@withLock createResolvedLibrary(node, version, node.repository, cachedMeta, cachedBinary)
                    }
                    // A jar dependency may already be cached as an aar
                    if (packaging == "jar" && cache.isCached(coord, version, "aar")) {
                        // This branch pairs with the binary step below, which stores a jar that
                        // turned out to be an aar under "aar", so the next run finds it here.
                        node.type = ArtifactType.AAR
                        val cachedBinary = cache.getCachedPath(coord, version, "aar")
                        return@withLock createResolvedLibrary(node, version, node.repository, cachedMeta, cachedBinary)
                    }
                }

                val repo = node.repository
                // With no repository nothing can be fetched, even if metadata alone is cached.
                if (repo == null) {
                    val repoNames = repositories.joinToString(", ") { it.url }
                    
                    listener?.report(
                        "DependencyResolutionError",
                        Severity.ERROR,
                        "No repository found for ${coord}:${node.resolvedVersion}. " +
                                "Searched in: $repoNames (isConstraintOnly=${node.isConstraintOnly}, " +
                                "type=${node.type}, isRedirection=${node.isRedirection})"
                    )
                    return@withLock null
                }

                // 2. Resolve actual filename suffix
                val (resolvedVer, snapshotRepo) = SnapshotResolver.resolveSnapshotSuffix(
                    client, coord, version, repositories, repo, listener
                )
                // The snapshot resolver may pick a different repository; every later request uses
                // it. resolvedVer only changes filenames while the directory keeps the requested
                // version, e.g. group "org.sample", artifact "lib", version "1.0" and resolvedVer
                // "1.0" give "org/sample/lib/1.0/lib-1.0.pom".
                val effectiveRepo = snapshotRepo ?: repo
                val effectiveModuleFilename = "${coord.artifactId}-$resolvedVer.module"
                val effectiveModulePath = coord.groupId.replace('.', '/') + "/" + coord.artifactId + "/" + version + "/" + effectiveModuleFilename
                val effectivePomFilename = "${coord.artifactId}-$resolvedVer.pom"
                val effectivePomPath = coord.groupId.replace('.', '/') + "/" + coord.artifactId + "/" + version + "/" + effectivePomFilename

                var moduleFile: File? = null
                var finalPom: File? = null

                // 3. Gradle module metadata, unless cached or already known to be missing
                if (cache.isCached(coord, version, "module") || cache.isNotFound(coord, version, "module")) {
                    // A module previously marked not found is never requested again, and
                    // moduleFile then stays null.
                    if (cache.isCached(coord, version, "module")) {
                        moduleFile = cache.getCachedPath(coord, version, "module")
                    }
                } else {
                    // Every onDownloadStarted is paired with onDownloadCompleted in a finally
                    // block, so the listener sees completion even when the fetch throws or a store
                    // failure returns early.
                    listener?.onDownloadStarted(coord, version, effectiveModuleFilename, effectiveRepo)
                    try {
                        when (val moduleResult = client.fetchFile(effectiveRepo, effectiveModulePath)) {
                            is RepositoryClient.FetchResult.Success -> {
                                val trackingStream = ProgressTrackingInputStream(
                                    moduleResult.stream,
                                    moduleResult.contentLength,
                                    listener,
                                    coord,
                                    version,
                                    effectiveModuleFilename
                                )
                                moduleFile = try {
                                    cache.store(coord, version, "module", trackingStream, effectiveRepo.url)
                                } catch (e: Exception) {
                                    // A failed store aborts the whole node, even though the POM
                                    // might still be obtainable.
                                    listener?.reportStoreError(coord, version, effectiveRepo, effectiveModulePath, cache.getCachedPath(coord, version, "module"), e.message ?: "", e)
                                    return@withLock null
                                }
                            }
                            is RepositoryClient.FetchResult.NotFound -> {
                                // Only NotFound is remembered; an Error leaves no mark, so the
                                // module is requested again on the next run.
                                cache.markNotFound(coord, version, "module")
                            }
                            is RepositoryClient.FetchResult.Error -> {
                                // A module fetch error is not fatal; processing continues with the
                                // POM, which can still supply the metadata.
                                listener?.reportFetchError(coord, version, effectiveModulePath, effectiveRepo, moduleResult.message, moduleResult.cause)
                            }
                            else -> {}
                        }
                    } finally {
                        listener?.onDownloadCompleted(coord, version, effectiveModuleFilename)
                    }
                }

                // 4. POM
                if (cache.isCached(coord, version, "pom")) {
                    // Unlike the module step, no not-found marker is checked for POMs, so a
                    // missing POM is requested on every run.
                    finalPom = cache.getCachedPath(coord, version, "pom")
                } else {
                    listener?.onDownloadStarted(coord, version, effectivePomFilename, effectiveRepo)
                    try {
                        when (val pomResult = client.fetchFile(effectiveRepo, effectivePomPath)) {
                            is RepositoryClient.FetchResult.Success -> {
                                val trackingStream = ProgressTrackingInputStream(
                                    pomResult.stream,
                                    pomResult.contentLength,
                                    listener,
                                    coord,
                                    version,
                                    effectivePomFilename
                                )
                                finalPom = try {
                                    cache.store(coord, version, "pom", trackingStream, effectiveRepo.url)
                                } catch (e: Exception) {
                                    listener?.reportStoreError(coord, version, effectiveRepo, effectivePomPath, cache.getCachedPath(coord, version, "pom"), e.message ?: "", e)
                                    return@withLock null
                                }
                            }
                            is RepositoryClient.FetchResult.Error -> {
                                listener?.reportFetchError(coord, version, effectivePomPath, effectiveRepo, pomResult.message, pomResult.cause)
                            }
                            else -> {
                                // This covers NotFound and any other result; it is reported as an
                                // error, yet the node can still succeed if module metadata was
                                // obtained.
                                listener?.report(
                                    "FetchError",
                                    Severity.ERROR,
                                    "Failed to download POM for $coord:$version from ${effectiveRepo.url}. Result: $pomResult"
                                )
                            }
                        }
                    } finally {
                        listener?.onDownloadCompleted(coord, version, effectivePomFilename)
                    }
                }

                // With neither POM nor module, the node fails here; the POM wins when both exist,
                // so metaFile is a .pom whenever one was fetched or cached.
                val metaFile = finalPom ?: moduleFile ?: return@withLock null

                // POM-type nodes skip the binary step entirely and use their metadata file as the
                // binary.
                if (node.type != ArtifactType.POM) {
                    // 5. Binary artifact
                    val effectiveClassifier = coord.classifier
                    // Example: artifactId "lib", resolvedVer "2.1", classifier "sources" and
                    // packaging "jar" give "lib-2.1-sources.jar".
                    val effectiveFilename = "${coord.artifactId}-$resolvedVer${if (effectiveClassifier != null) "-$effectiveClassifier" else ""}.$packaging"
                    val effectiveRelativePath = coord.groupId.replace('.', '/') + "/" + coord.artifactId + "/" + version + "/" + effectiveFilename

                    var finalBinary: File? = null

                    // Only the original packaging is checked here; the jar-to-aar cache
                    // substitution happens only on the fast path above.
                    if (cache.isCached(coord, version, packaging)) {
                        finalBinary = cache.getCachedPath(coord, version, packaging)
                    } else {
                        listener?.onDownloadStarted(coord, version, effectiveFilename, effectiveRepo)
                        try {
                            var binaryResult = client.fetchFile(effectiveRepo, effectiveRelativePath)
                            
                            // Try alternative packaging (.aar for .jar and vice versa) if NotFound
                            if (binaryResult is RepositoryClient.FetchResult.NotFound) {
                                // Only jar and aar have an alternative; for other packagings a
                                // NotFound goes straight to the error handling below.
                                val altPackaging = when (packaging) {
                                    "jar" -> "aar"
                                    "aar" -> "jar"
                                    else -> null
                                }
                                
                                if (altPackaging != null) {
                                    // Because effectiveFilename always ends with ".$packaging",
                                    // this swaps the extension, e.g. ".../lib-2.1.jar" becomes
                                    // ".../lib-2.1.aar".
                                    val altRelativePath = effectiveRelativePath.removeSuffix(".$packaging") + "." + altPackaging
                                    val altResult = client.fetchFile(effectiveRepo, altRelativePath)
                                    // If the alternative also fails, the original NotFound is
                                    // kept, so the error message names the originally requested
                                    // filename.
                                    if (altResult is RepositoryClient.FetchResult.Success) {
                                        binaryResult = altResult
                                        // Update the node type to reflect what we actually found
                                        node.type = if (altPackaging == "aar") ArtifactType.AAR else ArtifactType.JAR
                                    }
                                }
                            }

                            when (binaryResult) {
                                is RepositoryClient.FetchResult.Success -> {
                                    val trackingStream = ProgressTrackingInputStream(
                                        binaryResult.stream,
                                        binaryResult.contentLength,
                                        listener,
                                        coord,
                                        version,
                                        effectiveFilename
                                    )
                                    finalBinary = try {
                                        // Stored under node.type.extension, which is the
                                        // alternative extension after a successful fallback, so
                                        // the cache entry matches the file actually found.
                                        cache.store(coord, version, node.type.extension, trackingStream, effectiveRepo.url)
                                    } catch (e: Exception) {
                                        listener?.reportStoreError(coord, version, effectiveRepo, effectiveRelativePath, cache.getCachedPath(coord, version, node.type.extension), e.message ?: "", e)
                                        return@withLock null
                                    }
                                }

                                is RepositoryClient.FetchResult.NotFound -> {
                                    // If .jar is not found, check if it's really a BOM/POM
                                    if (packaging == "jar" && metaFile.name.endsWith(".pom") && 
                                        (node.isRedirection || node.isPlatform)
                                    ) {
                                        // A jar-packaged platform or redirection node whose
                                        // metadata is a POM is treated as a BOM, with the POM
                                        // serving as both metadata and binary instead of an error.
                                        node.type = ArtifactType.POM
                                        return@withLock createResolvedLibrary(node, version, effectiveRepo, metaFile, metaFile)
                                    }

                                    val repoNames = repositories.joinToString(", ") { it.url }
                                    val msg =
                                        "Artifact not found: $effectiveFilename. " +
                                                "Searched in: $repoNames"
                                    // finalBinary stays null after this, so the node yields null
                                    // below.
                                    listener?.report("FetchError", Severity.ERROR, msg)
                                }

                                is RepositoryClient.FetchResult.Error -> {
                                    listener?.reportFetchError(coord, version, effectiveRelativePath, effectiveRepo, binaryResult.message, binaryResult.cause)
                                }

                                else -> {}
                            }
                        } finally {
                            // Runs on every exit from the try, including the early returns of the
                            // store-failure and BOM branches.
                            listener?.onDownloadCompleted(coord, version, effectiveFilename)
                        }
                    }

                    return@withLock if (finalBinary != null) {
                        createResolvedLibrary(node, version, effectiveRepo, metaFile, finalBinary)
                    } else {
                        null
                    }
                }

                // For POMs, the "binary" is the POM itself
                createResolvedLibrary(node, version, effectiveRepo, finalPom ?: metaFile, finalPom ?: metaFile)
            } catch (e: Exception) {
                // Fallback for full catch to report something meaningful
                val repo = node.repository
                // Reached for any exception not handled above, such as one thrown by fetchFile,
                // the snapshot resolver or the cache checks.
                if (repo != null) {
                    // Contacts the repository again just to build the path in the error message;
                    // if that fails too, the path uses the requested version.
                    val resolvedVer = try {
                        SnapshotResolver.resolveSnapshotSuffix(client, coord, version, repositories, repo, listener).first
                    } catch (e2: Exception) {
                        version
                    }
                    // The path is rebuilt with the original packaging and the requested version as
                    // directory, mirroring the binary path built in step 5.
                    val currentFilename = "${coord.artifactId}-$resolvedVer${if (coord.classifier != null) "-${coord.classifier}" else ""}.$packaging"
                    val currentPath = coord.groupId.replace('.', '/') + "/" + coord.artifactId + "/" + version + "/" + currentFilename
                    listener?.reportStoreError(coord, version, repo, currentPath, cache.getCachedPath(coord, version, packaging), e.message ?: "", e)
                } else {
                    listener?.report(
                        "DependencyCacheError",
                        Severity.ERROR,
                        "Unexpected error downloading $coord:$version: ${e.message}",
                        e
                    )
                }
                // Returning null here drops the node from downloadAll's result in the same way as
                // an ordinary failure.
                null
            }
        }
    }

    /**
     * Creates a [ResolvedLibrary] from a resolved node and its files.
     */
    private fun createResolvedLibrary(
        node: DependencyNode,
        version: String,
        repo: MavenRepository?,
        pom: File?,
        binary: File
    ): ResolvedLibrary {
        val files = mutableListOf<File>()
        val coord = node.resolvedCoordinate

        // The artifact directory comes from the cache and is passed on as the library's local
        // directory, whether or not the handler placed anything in it.
        val extractDir = cache.getArtifactDir(coord, version)
        // The handler is chosen by node.type after any change made during download, so an aar
        // fallback or the BOM case changes which classpath entries are produced.
        val handler = ArtifactHandlerRegistry.getHandler(node.type)
        // Handlers get the cache so they can derive further files from the binary; entries they
        // return that do not exist on disk are dropped below.
        files.addAll(handler.getCompileClasspath(binary, coord, version, cache))

        // Only existing files are returned
        val existingFiles = files.filter { it.exists() }

        // Every call in this class passes a non-null pom. Transitive dependencies are listed by
        // their declared coordinates, without versions.
        return ResolvedLibrary(
            coordinate = node.resolvedCoordinate,
            version = version,
            type = node.type,
            repository = repo,
            localDirectory = extractDir,
            classPathEntries = existingFiles,
            pomFile = pom,
            transitiveDependencies = node.dependencies.map { it.coordinate },
            isPlatform = node.isPlatform
        )
    }
}
