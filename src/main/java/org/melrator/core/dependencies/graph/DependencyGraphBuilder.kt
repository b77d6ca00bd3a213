/*
 * Builds a Maven dependency graph in layers: each pass re-resolves versions across every node seen
 * so far, queues nodes whose selected version has not yet been handled, fetches their POM and
 * Gradle module metadata in parallel, then folds the results into the shared DependencyNode
 * objects one by one. Integration adds children, version constraints, BOM management entries and
 * redirections, and those feed the next pass until a pass queues nothing. Fetching goes through
 * metadataCache for per-key mutexes, in-flight POM requests and parsed results, and through the
 * local file cache before trying repositories in list order. The returned nodes are those
 * reachable from the roots, plus constraint-only nodes that share a coordinate with a reachable
 * one.
 */
package org.melrator.core.dependencies.graph

import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.util.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.melrator.core.dependencies.MavenVersion
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.cache.LocalCache
import org.melrator.core.dependencies.metadata.GradleModuleMetadataParser
import org.melrator.core.dependencies.metadata.MavenMetadataParser
import org.melrator.core.dependencies.metadata.PomDependencyEntry
import org.melrator.core.dependencies.metadata.PomDependencyInfo
import org.melrator.core.dependencies.model.ArtifactType
import org.melrator.core.dependencies.model.Dependency
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.model.ResolutionContext
import org.melrator.core.dependencies.model.TargetPlatform
import org.melrator.core.dependencies.model.VersionConstraint
import org.melrator.core.dependencies.network.ProgressTrackingInputStream
import org.melrator.core.dependencies.network.RepositoryClient
import org.melrator.core.dependencies.network.SnapshotResolver
import org.melrator.core.dependencies.reportFetchError
import org.melrator.core.dependencies.reportStoreError

/**
 * The fetch methods consult metadataCache and cache before the network, and whenever they search,
 * they try repositories in list order.
 */
class DependencyGraphBuilder(
    internal val client: RepositoryClient,
    internal val repositories: List<MavenRepository>,
    internal val metadataCache: DependencyMetadataCache,
    internal val cache: LocalCache
) {
    // Semaphore to limit concurrent fetches
    internal val fetchSemaphore = Semaphore(20)

    /**
     * Runs the layered resolve/fetch/integrate loop until nothing new is queued, then applies
     * final versions and collects the reachable nodes. Problems such as missing metadata, '+'
     * versions or unresolved versions go to the listener as reports rather than exceptions.
     */
    suspend fun build(
        remoteDeps: List<Dependency.Maven>,
        context: ResolutionContext,
        listener: ResolutionListener? = null
    ): Collection<DependencyNode> {
        // A node is identified by coordinate, exclusions and requested attributes together, so one
        // artifact reached with different exclusions or attributes becomes separate nodes; every
        // node created during the build lives here and is rescanned on each pass.
        val allNodesMap = mutableMapOf<Triple<MavenCoordinate, Set<MavenCoordinate>, Map<String, String>>, DependencyNode>()
        
        // Returns the existing node for the triple, or registers a new one with empty collections;
        // the exclusions are copied into the node's own mutable set, while the key keeps the set
        // that was passed in.
        fun getOrCreateNode(
            coord: MavenCoordinate,
            exclusions: Set<MavenCoordinate> = emptySet(),
            requestedAttributes: Map<String, String> = emptyMap()
        ): DependencyNode {
            val key = Triple(coord, exclusions, requestedAttributes)
            return allNodesMap.getOrPut(key) {
                DependencyNode(
                    coord,
                    mutableSetOf(),
                    mutableListOf(),
                    mutableListOf(),
                    exclusions = exclusions.toMutableSet()
                ).also { it.requestedAttributes = requestedAttributes }
            }
        }

        // 1. Initial Roots
        val rootNodes = remoteDeps.map { dep ->
            val requestedAttributes = mapOf(
                "org.gradle.usage" to context.usage,
                "org.gradle.jvm.version" to context.targetJvmVersion.toString(),
                "org.gradle.jvm.environment" to context.targetJvmEnvironment,
                "org.gradle.plugin.api-version" to (context.gradleApiVersion ?: ""),
                "com.android.build.api.attributes.BuildTypeAttr" to (context.buildType ?: ""),
                "org.jetbrains.kotlin.platform.type" to if (context.platform == TargetPlatform.ANDROID) "androidJvm" else "jvm"
            ).filterValues { it.isNotEmpty() }

            // Roots with an equal triple share one node: isPlatform is ORed, the last type wins,
            // and a constraint-only declaration cannot demote a node that already has a requested
            // version from a real declaration, while a later real declaration always clears the
            // flag.
            getOrCreateNode(dep.coordinate, dep.exclusions.toSet(), requestedAttributes).apply {
                isPlatform = isPlatform || dep.isPlatform
                type = dep.type
                // Marks the root as a start point for the final reachability walk and keeps
                // processPom from turning it into a constraint-only node.
                forceInclude = true
                if (requestedVersions.isEmpty()) {
                    isConstraintOnly = dep.isConstraintOnly
                } else if (!dep.isConstraintOnly) {
                    isConstraintOnly = false
                }
                // A blank version is not recorded, so such a root gets its version only from
                // constraints, for example a BOM's management entry.
                if (dep.version.isNotBlank()) requestedVersions.add(dep.version)
                dep.strictlyVersion?.let { versionConstraints.add(VersionConstraint(strictly = it)) }
            }
        }

        // Starts as the roots, and later also gets children added directly during integration; the
        // loop ends only on a pass where the scan and the previous integration both add nothing.
        val queue = ArrayDeque<DependencyNode>().apply {
            addAll(rootNodes)
        }
        // Guards only against queueing the same node twice within one scan; it is cleared once
        // each layer is taken.
        val inQueue = hashSetOf<DependencyNode>().apply {
            addAll(rootNodes)
        }

        // A key missing here has never been handled; FETCHING lasts only from request to
        // integration within one layer, and CONSTRAINT means recorded without a fetch.
        val visited = mutableMapOf<VisitKey, String>() // State: "FETCHING", "FETCHED", "CONSTRAINT"
        // Children recorded per key at integration, so any node that later resolves to an already
        // fetched key can take them without another fetch.
        val childrenCache = mutableMapOf<VisitKey, List<DependencyNode>>()
        val versionResolver = VersionResolver()
        var iteration = 0

        // Each pass is one layer: scan all nodes, fetch the new keys together, then integrate in
        // request order.
        while (true) {
            iteration++
            // ESCAPE HATCH: Catch any node discovered via BOM/Constraints
            val allNodes = allNodesMap.values.toList()
            
            // Update listener with global progress
            val currentResolved = versionResolver.resolve(allNodes, context)
            // A node counts as done when its currently resolved version's key is FETCHED or
            // CONSTRAINT; nodes without a resolved version count as pending, and the total can
            // grow from one pass to the next.
            val resolvedCount = allNodes.count { node ->
                val ver = currentResolved[node.coordinate] ?: return@count false
                val state = visited[VisitKey(node.coordinate, ver, node.exclusions, node.requestedAttributes)]
                state == "FETCHED" || state == "CONSTRAINT"
            }
            listener?.onResolutionProgress(resolvedCount, allNodes.size)

            var addedToQueue = 0
            // The scan requeues a node when its resolved version's key is new, or was only
            // recorded as CONSTRAINT and the node has since become a real dependency, for example
            // a BOM-managed artifact later named by a POM dependency.
            for (node in allNodes) {
                val version = currentResolved[node.coordinate] ?: continue
                
                // Constraint-only nodes that nobody requested a version for are not fetched
                if (node.isConstraintOnly && node.requestedVersions.isEmpty()) continue

                val key = VisitKey(node.coordinate, version, node.exclusions, node.requestedAttributes)
                val state = visited[key]
                
                // inQueue.add returns false for a node already queued in this scan, so it is added
                // only once.
                if (state == null || (state == "CONSTRAINT" && !node.isConstraintOnly)) {
                    if (inQueue.add(node)) {
                        queue.add(node)
                        addedToQueue++
                    }
                } else if (node.resolvedVersion != version) {
                    // Update node with resolved version if it was already visited under a different state/version
                    node.resolvedVersion = version
                    // Reached when the key is already handled but the node last held another
                    // version, for example a BOM raised it from 1.0 to 1.1 and 1.1 was fetched
                    // through another node; the node swaps to the cached children of 1.1, or to
                    // none if that key has no cached list.
                    node.dependencies.clear()
                    childrenCache[key]?.let { node.dependencies.addAll(it) }
                }
            }

            // Children queued by the previous integration keep the loop going even when the scan
            // queued nothing.
            if (queue.isEmpty()) break

            // The layer is copied and the queue emptied so that integration can fill the queue
            // with the next layer.
            val currentLayer = queue.toList()
            queue.clear()
            inQueue.clear()

            // One fetch request per distinct key; fetchGroup collects every node of the layer with
            // that key so the others copy the first one's result in the sibling step.
            val fetchRequests = mutableListOf<Triple<DependencyNode, String, MavenCoordinate>>()
            val fetchGroup = mutableMapOf<VisitKey, MutableList<DependencyNode>>()

            // With no resolved version, the highest non-blank requested version is tried, compared
            // with any trailing '+' removed but kept in the chosen string so the check below still
            // sees it; with neither, the node is skipped this layer.
            currentLayer.forEach { node ->
                var version = currentResolved[node.coordinate] 
                    ?: node.requestedVersions.filter { it.isNotBlank() }.maxByOrNull { MavenVersion(it.removeSuffix("+")) } 
                    ?: return@forEach

                // ENFORCE: Dynamic '+' versions are not permitted
                if (version.endsWith("+")) {
                    // The node gets no resolvedVersion and no visited entry here, so nothing is
                    // fetched for it.
                    listener?.report("DependencyResolutionError", Severity.ERROR, 
                        "Dynamic '+' versions are not permitted: ${node.coordinate}:$version")
                    return@forEach
                } else if (version.startsWith("[") || version.startsWith("(")) {
                    val available = resolveDynamicVersion(node.coordinate, listener)
                    if (available.isNotEmpty()) {
                        node.availableVersions.addAll(available)
                        version = versionResolver.resolve(listOf(node))[node.coordinate] ?: version
                    }
                }

                node.resolvedVersion = version

                val key = VisitKey(node.coordinate, version, node.exclusions, node.requestedAttributes)
                if (node.isConstraintOnly) {
                    visited[key] = "CONSTRAINT"
                } else if (visited[key] == "FETCHED") {
                    // Fetched in an earlier layer: the node takes the cached children instead of
                    // fetching again.
                    node.dependencies.clear()
                    childrenCache[key]?.let { node.dependencies.addAll(it) }
                } else if (visited[key] == "FETCHING") {
                    // FETCHING is only seen for keys requested earlier in this same layer, because
                    // integration sets every fetched key to FETCHED, so the group entry exists.
                    fetchGroup[key]!!.add(node)
                } else {
                    // Claiming the key first makes later nodes of this layer with the same key
                    // join its group instead of fetching again.
                    visited[key] = "FETCHING"
                    fetchGroup[key] = mutableListOf(node)
                    node.dependencies.clear()
                    // Provisional only: integration recomputes the flag from the fetched metadata.
                    node.isConstraintOnly = !node.isPlatform
                    fetchRequests.add(Triple(node, version, node.coordinate))
                }
            }

            // PARALLEL FETCH STAGE
            val fetchResults = withContext(Dispatchers.IO) {
                // Each request runs as its own async on the IO dispatcher, throttled by the
                // semaphore; awaitAll returns results in request order and rethrows the first
                // failure, which ends the build call.
                fetchRequests.map { (node, version, coord) ->
                    async {
                        fetchSemaphore.withPermit {
                            node to fetchMetadata(coord, version, listener)
                        }
                    }
                }.awaitAll()
            }

            // 3. Sequential Integration Stage
            fetchResults.forEach { (node, metadata) ->
                val version = node.resolvedVersion ?: return@forEach
                // repo is null when no repository produced a POM for this version.
                val (pomInfo, moduleMeta, repo) = metadata
                
                if (repo != null) {
                    node.repository = repo
                } else if (!node.isConstraintOnly) {
                    // With two repositories the message ends with both URLs joined by a comma and
                    // a space; with none, the suffix is left out.
                    val repoUrls = repositories.joinToString(", ") { it.url }
                    val errorMsg = "Could not find metadata for ${node.coordinate}:$version in any repository." +
                        if (repoUrls.isNotEmpty()) " Searched in: $repoUrls" else ""
                    listener?.report("DependencyResolutionError", Severity.ERROR, errorMsg)
                }

                // 1. Process POM if available
                val selectedVariant = moduleMeta?.let { matchVariant(it.variants, context, node) }
                pomInfo?.let { pom ->
                    if (pom.packaging == "pom" && node.type != ArtifactType.POM) {
                        // Packaging "pom" always forces the POM type, while "aar" only upgrades a
                        // JAR and leaves other types as they were.
                        node.type = ArtifactType.POM
                    } else if (pom.packaging == "aar" && node.type == ArtifactType.JAR) {
                        node.type = ArtifactType.AAR
                    }
                    // Only process POM dependencies if metadata parsing didn't provide a variant.
                    // This prevents doubling dependencies.
                    val skipDependencies = selectedVariant != null
                    // processPom may add children to queue and, for an empty POM, record the node
                    // as FETCHED itself.
                    processPom(pom, node, ::getOrCreateNode, queue, context, childrenCache, visited, listener, skipDependencies)
                }

                // 2. Resolve Variant-specific details from Metadata
                val isPlatformCategory = selectedVariant?.attributes?.get("org.gradle.category")?.contains("platform") == true
                // A substring check, so both "platform" and "enforced-platform" categories mark
                // the node as a platform.
                if (isPlatformCategory) {
                    node.isPlatform = true
                } else if (moduleMeta == null && pomInfo?.packaging == "pom" && pomInfo.dependencyManagement.isNotEmpty() && pomInfo.dependencies.isEmpty()) {
                    // Fallback heuristic for BOMs without metadata, excluding dependency aggregators
                    node.isPlatform = true
                }

                // A variant with available-at points at another module that holds the real
                // content.
                val isRedirection = selectedVariant?.availableAt != null
                // Without a variant, a missing POM also counts as having files, since null differs
                // from "pom".
                val hasFiles = if (selectedVariant != null) selectedVariant.files.isNotEmpty() else pomInfo?.packaging != "pom"
                
                // A redirection that processPom guessed for an empty POM stays one.
                node.isRedirection = isRedirection || node.isRedirection
                // Redirections, and non-platform nodes without files, become constraint-only; for
                // example a "pom"-packaged POM with no module and no BOM shape has no files and is
                // not a platform, so it ends up constraint-only.
                node.isConstraintOnly = isRedirection || (!hasFiles && !node.isPlatform)
                
                // Capabilities, type, classifier, redirection and variant dependencies come only
                // from a selected module variant.
                if (moduleMeta != null && selectedVariant != null) {
                    node.capabilities.addAll(selectedVariant.capabilities)
                    
                    // Type detection
                    val isAarLibraryElements = selectedVariant.attributes["org.gradle.libraryelements"] == "aar"
                    // AAR wins if either the library-elements attribute says "aar" or any file
                    // ends in ".aar"; otherwise files make it a JAR, a file-less redirection a
                    // POM, and anything else keeps the type set from the POM.
                    val hasAarFile = selectedVariant.files.any { it.name.endsWith(".aar") }
                    
                    if (!isAarLibraryElements && !hasAarFile) {
                        // If it has files and isn't explicitly AAR, it's likely a JAR (or KLIB, but treat as JAR for now)
                        // If it has NO files and is a redirection, it might be a POM-only artifact
                        if (selectedVariant.files.isNotEmpty()) {
                            node.type = ArtifactType.JAR
                        } else if (isRedirection) {
                            node.type = ArtifactType.POM
                        }
                    } else {
                        node.type = ArtifactType.AAR
                    }

                    // Extract classifier from filename if not already present in coordinate
                    if (node.coordinate.classifier == null && selectedVariant.files.isNotEmpty()) {
                        // Only the first file is checked: for "lib-1.0-sources.jar" and version
                        // "1.0", "-1.0" is found at index 3, the substring from 7 is
                        // "-sources.jar", and the classifier becomes "sources"; "lib-1.0.jar"
                        // leaves ".jar", which has no leading '-', so no classifier is set. The
                        // node's coordinate, and so its key, stays unchanged.
                        val fileName = selectedVariant.files.first().name
                        val version = node.resolvedVersion
                        if (version != null) {
                            val versionIndex = fileName.lastIndexOf("-$version")
                            
                            if (versionIndex >= 0) {
                                val possibleClassifierPart = fileName.substring(versionIndex + version.length + 1)
                                if (possibleClassifierPart.startsWith("-")) {
                                    val classifier = possibleClassifierPart.substring(1).substringBeforeLast('.')
                                    if (classifier.isNotEmpty()) {
                                        node.resolvedCoordinate = node.coordinate.copy(classifier = classifier)
                                    }
                                }
                            }
                        }
                    }

                    // When available-at has no version, the variant is handled as a normal one by
                    // the else branch.
                    if (isRedirection && selectedVariant?.availableAtVersion != null) {
                        // HANDLE MOVEMENT: Create a new dependency pointing to the new location
                        val targetCoord = selectedVariant.availableAt
                        // The target inherits the node's exclusions and attributes and records
                        // redirectionFrom, so its own dependency back to this coordinate is
                        // matched with the common platform below.
                        val childNode = getOrCreateNode(targetCoord, node.exclusions, node.requestedAttributes).apply {
                            redirectionFrom = node.coordinate
                            isConstraintOnly = false
                            requestedVersions.add(selectedVariant.availableAtVersion)
                        }
                        node.dependencies.add(childNode)
                        queue.add(childNode)
                        // The original 'node' now only represents the POM redirection
                        node.isConstraintOnly = true
                        node.type = ArtifactType.POM
                    } else {
                        // Handle Dependency Constraints
                        selectedVariant?.dependencyConstraints?.forEach { constraint ->
                            val targetNode = getOrCreateNode(constraint.coordinate, emptySet(), node.requestedAttributes)
                            // Constraint targets are keyed with no exclusions and this node's
                            // attributes; they become constraint-only only if nothing has
                            // requested a version from them or given them children yet.
                            targetNode.dependencyConstraints.add(constraint.constraint)
                            targetNode.requestedCapabilities.addAll(constraint.requestedCapabilities)
                            if (targetNode.requestedVersions.isEmpty() && targetNode.dependencies.isEmpty()) targetNode.isConstraintOnly = true
                        }

                        // Handle Dependencies
                        selectedVariant?.dependencies?.forEach { dep ->
                            // Filter out excluded transitive dependencies
                            val isExcluded = node.exclusions.any { ex ->
                                (ex.groupId == dep.coordinate.groupId || ex.groupId == "*") &&
                                (ex.artifactId == dep.coordinate.artifactId || ex.artifactId == "*")
                            }
                            // Each part matches exactly or by "*": an exclusion of group "a.b"
                            // with artifact "*" drops every dependency in group a.b.
                            if (isExcluded) return@forEach

                            // Exclusions accumulate along the path, and on a repeated attribute
                            // name the dependency's value replaces the parent's, since the
                            // right-hand map wins in Map plus.
                            val combinedExclusions = node.exclusions + dep.exclusions
                            val combinedAttributes = node.requestedAttributes + dep.attributes
                            
                            // KMP: If this dependency points back to the redirection source,
                            // force the common platform to avoid picking up wrong platform variants.
                            val finalAttributes = if (dep.coordinate == node.redirectionFrom) {
                                combinedAttributes + ("org.jetbrains.kotlin.platform.type" to "common")
                            } else {
                                combinedAttributes
                            }

                            val childNode = getOrCreateNode(dep.coordinate, combinedExclusions.toSet(), finalAttributes).apply {
                                isConstraintOnly = false
                                
                                // Endorsement: an endorsing dependency that only requires a version
                                // is treated as strictly requiring it, so the resolver does not
                                // downgrade it to the platform version.
                                val endorsedConstraint = if (dep.endorsing && dep.constraint.strictly == null && dep.constraint.requires != null) {
                                    dep.constraint
                                } else {
                                    null
                                }
                                
                                // For example, an endorsing dependency with requires "2.0" and no
                                // strictly is applied as requires "2.0" plus strictly "2.0"; every
                                // other constraint is applied unchanged.
                                val constraintToApply = endorsedConstraint?.copy(strictly = dep.constraint.requires) ?: dep.constraint
                                
                                versionConstraints.add(constraintToApply)
                                requestedCapabilities.addAll(dep.requestedCapabilities)
                            }
                            
                            node.dependencies.add(childNode)

                            // Let the child drive its own resolution by 'requires' (or 'strictly'),
                            // so it is not resolved as constraint-only.
                            val requires = dep.constraint.requires
                            // requires takes precedence over strictly; with neither, the child is
                            // left to resolve from constraints alone.
                            if (!requires.isNullOrBlank()) {
                                childNode.requestedVersions.add(requires)
                            } else if (!dep.constraint.strictly.isNullOrBlank()) {
                                childNode.requestedVersions.add(dep.constraint.strictly)
                            }

                            queue.add(childNode)
                        }
                    }
                }
                
                // DECOUPLED RESOLUTION: Update the graph in-place
                val key = VisitKey(node.coordinate, version, node.exclusions, node.requestedAttributes)
                // Stored under the version captured at the start of integration, which replaces
                // any list processPom stored earlier for the same key.
                childrenCache[key] = node.dependencies.toList()
                visited[key] = "FETCHED"
                
                // 4. Update siblings
                fetchGroup[key]?.forEach { sibling ->
                    if (sibling != node) {
                        // Siblings copy only the children and the constraint-only, type and
                        // platform flags; each keeps its other fields.
                        sibling.dependencies.clear()
                        sibling.dependencies.addAll(node.dependencies)
                        sibling.isConstraintOnly = node.isConstraintOnly
                        sibling.type = node.type
                        sibling.isPlatform = node.isPlatform
                    }
                }
            }
        }
        
        // Final versions resolution to pick up any updates from BOMs
        val finalAllNodes = allNodesMap.values.toList()
        // BOM constraints found in the last layer can still move versions here; a node the
        // resolver gives no version keeps the one it last held.
        val finalResolvedMap = versionResolver.resolve(finalAllNodes, context)
        finalAllNodes.forEach { node ->
            node.resolvedVersion = finalResolvedMap[node.coordinate] ?: node.resolvedVersion
        }

        // PARTIAL ROOTS: Collect all nodes reachable from the roots
        val reachable = mutableSetOf<DependencyNode>()
        // Breadth-first walk over the dependencies, starting from every root or force-included
        // node; the set keeps each node from being visited twice.
        val reachQueue = ArrayDeque<DependencyNode>()
        
        val rootNodesSet = rootNodes.toSet()

        finalAllNodes.forEach { node ->
            if ((node.forceInclude || node in rootNodesSet) && reachable.add(node)) {
                reachQueue.add(node)
            }
        }
        while (reachQueue.isNotEmpty()) {
            val n = reachQueue.removeFirst()
            n.dependencies.forEach { if (reachable.add(it)) reachQueue.add(it) }
        }
        
        // Strict Version Check
        val nodesMissingVersions = reachable.filter { 
            !it.isConstraintOnly && !it.isPlatform && !finalResolvedMap.containsKey(it.coordinate) 
        }
        
        // Reachable real, non-platform nodes left without a final version are reported in a single
        // error, but they are still returned.
        if (nodesMissingVersions.isNotEmpty()) {
            // For group "g", artifact "a", requested versions "" and "1.0", and extension "jar",
            // this gives "g:a:1.0@jar"; with no non-blank request it is "g:a@jar", and distinct
            // removes entries repeated by nodes that differ only in exclusions.
            val coords = nodesMissingVersions.map { 
                val requested = it.requestedVersions.filter { it.isNotBlank() }
                val reqStr = if (requested.isNotEmpty()) ":" + requested.joinToString(",") else ""
                "${it.coordinate.groupId}:${it.coordinate.artifactId}$reqStr@${it.coordinate.extension}"
            }.distinct()
            
            listener?.report("DependencyResolutionError", Severity.ERROR, 
                "Missing version for dependencies: ${coords.joinToString(", ")}. Ensure a version is specified or provided via a BOM.")
        }
        
        // Management nodes are keyed by the declaring node's exclusions, so a reachable node with
        // other exclusions may not be one of them: they go along, so that versions resolved again
        // over the returned nodes keep their constraints.
        val reachableCoords = reachable.mapTo(mutableSetOf()) { it.coordinate }
        // Set union, so a constraint-only node already reachable is not listed twice.
        return reachable + finalAllNodes.filter { it.isConstraintOnly && it.coordinate in reachableCoords }
    }

    /**
     * Applies one fetched POM to its node: guesses a platform redirection for an empty POM, turns
     * management entries and imported BOMs into version constraints on nodes keyed with this
     * node's exclusions and attributes, and, unless a module variant was selected, adds the POM's
     * runtime-relevant dependencies as children and queues them.
     */
    private suspend fun processPom(
        pomInfo: PomDependencyInfo,
        node: DependencyNode,
        getOrCreateNode: (MavenCoordinate, Set<MavenCoordinate>, Map<String, String>) -> DependencyNode,
        queue: ArrayDeque<DependencyNode>,
        context: ResolutionContext,
        childrenCache: MutableMap<VisitKey, List<DependencyNode>>,
        visited: MutableMap<VisitKey, String>,
        listener: ResolutionListener? = null,
        skipDependencies: Boolean = false
    ) {
        // Without a resolved version there is no key to record the result under.
        val version = node.resolvedVersion ?: return
        
        // Handle Platform POMs without metadata (Redirection Guessing or Version Additions)
        if (!skipDependencies && pomInfo.packaging == "pom" && pomInfo.dependencies.isEmpty() && 
            pomInfo.dependencyManagement.isEmpty() && node.dependencies.isEmpty()) {
            
            // Only JVM and ANDROID give a suffix, so a JVM build turns an empty "foo" POM into a
            // request for "foo-jvm".
            val suffix = when (context.platform) {
                TargetPlatform.JVM -> "-jvm"
                TargetPlatform.ANDROID -> "-android"
                else -> ""
            }
            val targetCoord = MavenCoordinate(node.coordinate.groupId, node.coordinate.artifactId + suffix, node.coordinate.classifier, node.coordinate.extension)
            val childNode = getOrCreateNode(targetCoord, node.exclusions, node.requestedAttributes).apply {
                // The child inherits the requested versions, not the resolved one, so it goes
                // through resolution on its own.
                requestedVersions.addAll(node.requestedVersions)
            }
            node.dependencies.add(childNode)
            queue.add(childNode)
            
            node.isRedirection = true
            node.isConstraintOnly = true
            
            // Recorded as FETCHED right away; build overwrites this key with the final children
            // list after integration.
            val key = VisitKey(node.coordinate, version, node.exclusions, node.requestedAttributes)
            childrenCache[key] = node.dependencies.toList()
            visited[key] = "FETCHED"
            return
        }

        // Direct management entries are keyed by group, artifact, classifier and type, and
        // putIfAbsent keeps the first declaration of each.
        val allManagement = mutableMapOf<MavenCoordinate, PomDependencyEntry>().apply {
            pomInfo.dependencyManagement.forEach { dep ->
                if (!(dep.type == "pom" && dep.scope == "import")) {
                    putIfAbsent(MavenCoordinate(dep.groupId, dep.artifactId, dep.classifier, dep.type), dep)
                }
            }
        }

        // Pre-fetch and cache all BOMs for this POM
        pomInfo.dependencyManagement.forEach { dep ->
            if (dep.type == "pom" && dep.scope == "import") {
                // Imported BOM entries only fill coordinates the POM itself does not manage, and
                // among imports the earlier one wins.
                val bomCoord = MavenCoordinate(dep.groupId, dep.artifactId)
                val bomManagement = fetchBom(bomCoord, dep.version, listener)
                bomManagement.forEach { (coord, entry) ->
                    allManagement.putIfAbsent(coord, entry)
                }
            }
        }

        // RECORD CONSTRAINTS AND HYDRATE DEPENDENCIES
        allManagement.values.forEach { dMgmt ->
            val type = when(dMgmt.type) {
                "aar" -> ArtifactType.AAR
                "pom" -> ArtifactType.POM
                else -> ArtifactType.JAR
            }
            // The node coordinate uses the extension of the mapped type: "aar", "pom", or the JAR
            // mapping for any other type.
            val targetCoord = MavenCoordinate(dMgmt.groupId, dMgmt.artifactId, dMgmt.classifier, type.extension)
            val targetNode = getOrCreateNode(targetCoord, node.exclusions, node.requestedAttributes)
            
            // A management entry alone never demotes a root, a node with requested versions, or a
            // node that already has children.
            if (!targetNode.forceInclude && targetNode.requestedVersions.isEmpty() && targetNode.dependencies.isEmpty()) {
                targetNode.isConstraintOnly = true
            }
            
            // Only entries with a version add a constraint; a version-less entry still creates the
            // node.
            if (!dMgmt.version.isNullOrBlank()) {
                targetNode.dependencyConstraints.add(VersionConstraint(requires = dMgmt.version))

                // SPECULATIVE PLATFORM VARIANT: 
                // If this is a KMP platform in a KMP context, also propose the platform-specific sibling (e.g. -jvm)
                val platformSuffix = when (context.platform) {
                    TargetPlatform.JVM -> "-jvm"
                    TargetPlatform.ANDROID -> "-android"
                    else -> ""
                }
                // For example, managing "foo" at 1.2 on JVM also constrains "foo-jvm" to 1.2,
                // unless the artifact already ends in "-jvm".
                if (platformSuffix.isNotEmpty() && !dMgmt.artifactId.endsWith(platformSuffix)) {
                    val variantCoord = MavenCoordinate(dMgmt.groupId, dMgmt.artifactId + platformSuffix, dMgmt.classifier, type.extension)
                    val variantNode = getOrCreateNode(variantCoord, node.exclusions, node.requestedAttributes)
                    variantNode.dependencyConstraints.add(VersionConstraint(requires = dMgmt.version))
                    if (!variantNode.forceInclude && variantNode.requestedVersions.isEmpty() && variantNode.dependencies.isEmpty()) {
                        variantNode.isConstraintOnly = true
                    }
                }
            }
        }

        // With a module variant, management constraints are still applied, but dependencies come
        // from the variant only.
        if (skipDependencies) return

        pomInfo.dependencies.forEach { dep ->
            val isExcluded = node.exclusions.any { ex ->
                (ex.groupId == dep.groupId || ex.groupId == "*") &&
                (ex.artifactId == dep.artifactId || ex.artifactId == "*")
            }
            // Excluded, test, provided and optional dependencies are skipped; any other scope, or
            // none, is kept.
            if (isExcluded || dep.scope == "test" || dep.scope == "provided" || dep.optional) return@forEach

            val type = when(dep.type) {
                "aar" -> ArtifactType.AAR
                "pom" -> ArtifactType.POM
                else -> ArtifactType.JAR
            }
            val childExcl = node.exclusions + dep.exclusions
            // The child accumulates exclusions and inherits the parent's attributes unchanged.
            val childNode = getOrCreateNode(MavenCoordinate(dep.groupId, dep.artifactId, dep.classifier, type.extension), childExcl.toSet(), node.requestedAttributes).apply {
                isConstraintOnly = false
                // A dependency without a version (it comes from management) is requested as a blank
                // version, so later management of the same coordinate keeps it a real dependency.
                requestedVersions.add(dep.version.orEmpty())
            }
            node.dependencies.add(childNode)
            queue.add(childNode)
        }
    }

    /**
     * Picks a variant for the node: candidates must provide every requested capability by group
     * and name; AttributeMatcher's result is used if it gives one; otherwise candidates are
     * filtered by Kotlin platform and the first non-documentation variant, or failing that the
     * first left, is returned, which can be null.
     */
    private fun matchVariant(
        variants: List<GradleModuleMetadataParser.Variant>,
        context: ResolutionContext,
        node: DependencyNode
    ): GradleModuleMetadataParser.Variant? {
        // FEATURE FILTER: Respect requested capabilities
        val candidates = if (node.requestedCapabilities.isNotEmpty()) {
            // If no variant provides all requested capabilities, every later step sees an empty
            // list and the result is null, so the POM's own dependencies are used instead.
            variants.filter { variant ->
                node.requestedCapabilities.all { req ->
                    variant.capabilities.any { prov -> prov.group == req.group && prov.name == req.name }
                }
            }
        } else {
            variants
        }
        
        // 0. Try negotiated match (Gradle way)
        AttributeMatcher.match(node.requestedAttributes, candidates, context.buildTypeFallbacks)?.let { return it }

        // 1. Match platform if available (JVM vs JS vs Native vs Wasm)
        val targetPlatform = node.requestedAttributes["org.jetbrains.kotlin.platform.type"]
        // Variants without a platform attribute pass the filter, so platform-neutral variants stay
        // candidates.
        val platformFiltered = if (targetPlatform != null) {
            val allowed = AttributeMatcher.getAllowedPlatforms(targetPlatform)
            candidates.filter { 
                val vPlat = it.attributes["org.jetbrains.kotlin.platform.type"]
                vPlat == null || allowed.contains(vPlat)
            }
        } else {
            candidates
        }

        // 2. Ultimate fallback: prefer non-documentation
        return platformFiltered.find { it.attributes["org.gradle.category"] != "documentation" } 
            ?: platformFiltered.firstOrNull()
    }

    /**
     * Returns the management entries of a BOM with nested imports flattened, first entry per
     * coordinate winning; results are cached per coordinate and version, and a per-key mutex with
     * a second cache check inside it keeps concurrent callers from fetching the same BOM twice.
     */
    private suspend fun fetchBom(
        bomCoord: MavenCoordinate,
        version: String?,
        listener: ResolutionListener?,
        visitedBoms: MutableSet<Pair<MavenCoordinate, String>> = mutableSetOf()
    ): Map<MavenCoordinate, PomDependencyEntry> {
        // An import without a version contributes nothing.
        if (version == null) return emptyMap()
        val bomKey = bomCoord to version
        
        metadataCache.bomCache[bomKey]?.let { return it }
        // visitedBoms is shared through the nested calls, so a BOM importing itself, directly or
        // through others, yields an empty map for the repeat instead of recursing.
        if (!visitedBoms.add(bomKey)) return emptyMap()
        
        val mutex = metadataCache.getBomMutex(bomKey)
        return mutex.withLock {
            metadataCache.bomCache[bomKey]?.let { return@withLock it }

            // The BOM is read as every other POM is, with its parents merged in.
            val bomPom = fetchPomRecursive(bomCoord, version, listener).first
            // A BOM whose POM is not found yields an empty map that is not cached, so a later call
            // tries again.
            if (bomPom != null) {
                val bomManagement = mutableMapOf<MavenCoordinate, PomDependencyEntry>()
                
                bomPom.dependencyManagement.forEach { dep ->
                    if (dep.type == "pom" && dep.scope == "import") {
                        // Nested imports are looked up by group and artifact only.
                        val innerBomCoord = MavenCoordinate(dep.groupId, dep.artifactId)
                        val nestedManagement = fetchBom(innerBomCoord, dep.version, listener, visitedBoms)
                        nestedManagement.forEach { (coord, entry) ->
                            bomManagement.putIfAbsent(coord, entry)
                        }
                    } else {
                        bomManagement.putIfAbsent(MavenCoordinate(dep.groupId, dep.artifactId, dep.classifier, dep.type), dep)
                    }
                }
                
                // CACHE THE RESULT
                metadataCache.bomCache[bomKey] = bomManagement
                // Nested entries come in at their import position, so an earlier direct entry
                // beats a later import and the other way round.
                return@withLock bomManagement
            }
            emptyMap()
        }
    }

    /**
     * Returns the parsed POM and the repository it came from, or nulls. A result already in
     * pomCache is returned, a request already in flight for the same coordinate and version is
     * joined, and otherwise repoToTry is tried first, then the rest in list order. Only successes
     * are cached, so misses are retried on later calls.
     */
    internal suspend fun fetchPomRecursive(
        coord: MavenCoordinate,
        version: String,
        listener: ResolutionListener?,
        repoToTry: MavenRepository? = null,
        visited: MutableSet<MavenCoordinate> = mutableSetOf()
    ): Pair<PomDependencyInfo?, MavenRepository?> = coroutineScope {
        // visited holds coordinates without versions and travels with recursive calls, so a
        // coordinate seen again in one chain yields nulls rather than looping.
        if (!visited.add(coord)) return@coroutineScope null to null
        val key = coord to version

        // 1. FAST PATH: Already in memory cache
        metadataCache.pomCache[key]?.let { return@coroutineScope it }

        // 2. CONCURRENT PATH: Join existing request for this specific coordinate+version
        val existingRequest = metadataCache.pomRequests[key]
        // Joining the in-flight request means concurrent callers share a single download and
        // parse.
        if (existingRequest != null) return@coroutineScope existingRequest.await()

        // 3. START NEW REQUEST
        val newRequest = async {
            // Helper to try a repository
            suspend fun tryRepo(repo: MavenRepository): PomDependencyInfo? {
                // For group "a.b", artifact "core" and version "1.0" the path is
                // "a/b/core/1.0/core-S.pom", where S is the suffix returned by SnapshotResolver.
                val groupPath = coord.groupId.replace('.', '/')
                val resolvedSuffix = SnapshotResolver.resolveSnapshotSuffix(client, coord, version, repositories, repo, listener).first
                val fileName = "${coord.artifactId}-$resolvedSuffix.pom"
                val path = "$groupPath/${coord.artifactId}/$version/$fileName"
                val res = client.fetchFile(repo, path)
                if (res is RepositoryClient.FetchResult.Success) {
                    val trackingStream = ProgressTrackingInputStream(res.stream, res.contentLength, listener, coord, version, fileName)
                    // The download is stored through a tracking stream so the listener sees its
                    // progress; a storage failure is reported and the repository is treated as not
                    // having the POM, so the next one is tried.
                    val file = try {
                        cache.store(coord, version, "pom", trackingStream, repo.url)
                    } catch (e: Exception) {
                        listener?.reportStoreError(coord, version, repo, path, cache.getCachedPath(coord, version, "pom"), e.message ?: "", e)
                        null
                    }
                    if (file == null) return null
                    // The stored POM is read back from the cache with its parents merged in.
                    return try {
                        // A parse failure is reported as a warning and also treated as a miss for
                        // this repository.
                        fetchPomDeferred(key, coord, version, repo, listener, visited).first
                    } catch (e: Exception) {
                        listener?.report("DependencyResolutionError", Severity.WARNING, "Failed to parse POM for ${coord.groupId}:${coord.artifactId}:$version: ${e.message}")
                        null
                    }
                }
                // Not-found answers are not reported; the next repository is simply tried.
                if (res is RepositoryClient.FetchResult.Error) {
                    // Report non-404 errors so they aren't silent
                    listener?.reportFetchError(coord, version, path, repo, res.message, res.cause)
                }
                return null
            }

            var result: Pair<PomDependencyInfo?, MavenRepository?> = null to null
            // The preferred repository is tried first and is not tried again in the loop below;
            // the first repository that gives a POM wins.
            if (repoToTry != null) {
                tryRepo(repoToTry)?.let { result = it to repoToTry }
            }

            // Fallback: Try all repositories in priority order
            if (result.first == null) {
                for (repo in repositories) {
                    if (repo == repoToTry) continue
                    val info = tryRepo(repo) ?: continue
                    result = info to repo
                    break
                }
            }

            if (result.first != null) {
                metadataCache.pomCache[key] = result
            }
            result
        }
        
        // Thread safety: ensure we use the existing request if one somehow started in the tiny window
        val actualRequest = metadataCache.pomRequests.putIfAbsent(key, newRequest) ?: newRequest
        val result = actualRequest.await()
        
        // Cleanup if we were the one who added it
        if (actualRequest == newRequest) {
            // Only the request that registered itself removes the entry, so a joined request is
            // not cleared early by a caller that lost the race.
            metadataCache.pomRequests.remove(key)
        }
        
        result
    }

    /**
     * Returns POM, module metadata and source repository for one coordinate and version,
     * serialized per key by a mutex and memoized in metadataCache. Cached files are used first
     * when they are enough; otherwise the POM is fetched from the repositories and the module file
     * from the same repository that gave the POM.
     */
    internal suspend fun fetchMetadata(
        coord: MavenCoordinate,
        version: String,
        listener: ResolutionListener? = null
    ): DependencyMetadataCache.MetadataResult {
        val mKey = coord to version
        // The cache is checked again inside the lock, so a caller that waited for another one gets
        // its result without fetching.
        return metadataCache.getMetadataMutex(mKey).withLock {
            metadataCache.metadataCache[mKey]?.let { return@withLock it }

            // SPEED OPTIMIZATION: If the module metadata is cached, or the POM is cached and the
            // module is known to be missing, resolve from the cached repository first.
            val hasModule = cache.isCached(coord, version, "module")
            val hasPom = cache.isCached(coord, version, "pom")
            val isModuleNotFound = cache.isNotFound(coord, version, "module")

            // The cached path is taken when the module file is cached, or the POM is cached and
            // the module was recorded as missing; in both cases the repository recorded with the
            // cached files is preferred.
            if (hasModule || (hasPom && isModuleNotFound)) {
                val cachedRepoUrl = cache.getCachedRepo(coord, version)
                // Try reserved cache first
                val repo = repositories.find { it.url == cachedRepoUrl } 
                    ?: repositories.find { it.url.removeSuffix("/") == cachedRepoUrl?.removeSuffix("/") }
                
                // If the recorded URL matches no configured repository, even ignoring a trailing
                // '/', the network path below is used.
                if (repo != null) {
                    val moduleMeta = if (hasModule) {
                        try {
                            cache.withFileLock(coord, version, "module") { file ->
                                FileInputStream(file).use { GradleModuleMetadataParser.parse(it, listener) }
                            }
                        } catch (e: Exception) {
                            listener?.report("DependencyResolutionError", Severity.WARNING, "Failed to parse cached module metadata for ${coord.groupId}:${coord.artifactId}:$version: ${e.message}")
                            null
                        }
                    } else null
                    
                    // Still fetch the POM, trying the cached repository first.
                    val (pomInfo, actualRepo) = fetchPomRecursive(coord, version, listener, repo)
                    
                    // A cached result is kept if it has either a POM or a parsed module; otherwise
                    // the full network path runs.
                    if (pomInfo != null || (hasModule && moduleMeta != null)) {
                        val result = DependencyMetadataCache.MetadataResult(pomInfo, moduleMeta, actualRepo ?: repo)
                        metadataCache.metadataCache[mKey] = result
                        return@withLock result
                    }
                }
            }

            val (pomInfo, repo) = fetchPomRecursive(coord, version, listener)
            // A total miss is not stored, so a later call tries again.
            if (pomInfo == null) return@withLock DependencyMetadataCache.MetadataResult(null, null, null)
            
            // repo cannot be null here: fetchPomRecursive pairs a non-null POM with the repository
            // it came from.
            // A module file the repository does not have is recorded as not found there, so later
            // runs can take the cached-POM path above instead of asking for the module again.
            val moduleMeta = fetchModuleMetadata(coord, version, repo!!, listener)
            
            // moduleMeta may be null here; the result still carries the POM.
            val result = DependencyMetadataCache.MetadataResult(pomInfo, moduleMeta, repo)
            
            metadataCache.metadataCache[mKey] = result
            result
        }
    }

    /**
     * Downloads the module file from the repository that gave the POM, stores it in the cache and
     * parses it under the cache's file lock. Store and parse failures are reported and yield null;
     * a not-found answer is recorded through markNotFound so fetchMetadata can use the cached-POM
     * path later.
     */
    private suspend fun fetchModuleMetadata(
        coord: MavenCoordinate,
        version: String,
        repo: MavenRepository,
        listener: ResolutionListener?
    ): GradleModuleMetadataParser.ModuleMetadata? {
        // Named like the POM, with the same snapshot suffix but a ".module" extension.
        val fileName = "${coord.artifactId}-${SnapshotResolver.resolveSnapshotSuffix(client, coord, version, repositories, repo, listener).first}.module"
        val path = "${coord.groupId.replace('.', '/')}/${coord.artifactId}/$version/$fileName"
        // Started and completed are always paired, since completion is reported in the finally
        // block even when an exception escapes.
        listener?.onDownloadStarted(coord, version, fileName, repo)
        try {
            val result = client.fetchFile(repo, path)
            val metadata = when (result) {
                is RepositoryClient.FetchResult.Success -> {
                    val trackingStream = ProgressTrackingInputStream(result.stream, result.contentLength, listener, coord, version, fileName)
                    val file = try {
                        cache.store(coord, version, "module", trackingStream, repo.url)
                    } catch (e: Exception) {
                        listener?.reportStoreError(coord, version, repo, path, cache.getCachedPath(coord, version, "module"), e.message ?: "", e)
                        null
                    }
                    // A failed store leaves file null, so nothing is parsed and the result is
                    // null.
                    try {
                        file?.let {
                            cache.withFileLock(coord, version, "module") { lockedFile ->
                                FileInputStream(lockedFile).use { fs -> GradleModuleMetadataParser.parse(fs, listener) }
                            }
                        }
                    } catch (e: Exception) {
                        listener?.report("DependencyResolutionError", Severity.WARNING, "Failed to parse module metadata for ${coord.groupId}:${coord.artifactId}:$version: ${e.message}")
                        null
                    }
                }
                is RepositoryClient.FetchResult.Error -> { listener?.reportFetchError(coord, version, path, repo, result.message, result.cause); null }
                is RepositoryClient.FetchResult.NotFound -> { cache.markNotFound(coord, version, "module"); null }
            }
            return metadata
        } finally {
            // Runs on every path, including exceptions thrown by fetchFile.
            listener?.onDownloadCompleted(coord, version, fileName)
        }
    }

    /**
     * Lists the versions of an artifact for range resolution, from the first repository that
     * serves maven-metadata.xml, or from the directories of a local repository that lacks the
     * file; an empty list means nothing was found.
     */
    private suspend fun resolveDynamicVersion(coord: MavenCoordinate, listener: ResolutionListener? = null): List<String> {
        val path = "${coord.groupId.replace('.', '/')}/${coord.artifactId}/maven-metadata.xml"
        
        // The first maven-metadata.xml found ends the search, even if it lists no versions.
        for (repo in repositories) {
            val result = client.fetchFile(repo, path)
            if (result is RepositoryClient.FetchResult.Success) {
                // The stream is closed by use after parsing.
                return result.stream.use { MavenMetadataParser.parse(it).versions }
            } else if (result is RepositoryClient.FetchResult.Error) {
                listener?.reportFetchError(coord, "maven-metadata", path, repo, result.message, result.cause)
            } else if (result is RepositoryClient.FetchResult.NotFound && repo.isLocal) {
                // LOCAL ONLY: Scan directory if metadata is missing
                // We use the helper to find the actual repository root
                val repoDir = client.getLocalFile(repo.url)
                // Only reached for a local repository that answers not-found; a version counts if
                // its directory has a matching POM, for example "core/1.2/core-1.2.pom" gives
                // "1.2".
                val packageDir = File(repoDir, "${coord.groupId.replace('.', '/')}/${coord.artifactId}")
                if (packageDir.exists() && packageDir.isDirectory) {
                    // A directory without a POM named after the artifact and the directory name is
                    // not counted as a version.
                    val versions = packageDir.listFiles(FileFilter { dir ->
                        dir.isDirectory && File(dir, "${coord.artifactId}-${dir.name}.pom").exists()
                    })?.map { it.name }
                    if (!versions.isNullOrEmpty()) return versions
                }
            }
        }
        return emptyList()
    }

}
