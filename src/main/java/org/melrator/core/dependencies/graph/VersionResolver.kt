package org.melrator.core.dependencies.graph

import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import org.melrator.core.dependencies.MavenVersion
import org.melrator.core.dependencies.metadata.GradleModuleMetadataParser
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.ResolutionContext
import org.melrator.core.dependencies.model.VersionConstraint
import org.melrator.core.dependencies.model.rejects

/**
 * Resolves the concrete versions of dependency nodes by merging requested
 * constraints and available versions.
 *
 * Resolves configurations by evaluating version constraints (strictly, requires,
 * prefer, and reject vectors) to pick the resolved version.
 *
 * **Merging Policy:** If conflicting strict constraints are detected,
 * an error is reported.
 *
 * **Reproducibility:** The resolution order follows the order of the
 * provided dependency nodes collection.
 */
class VersionResolver {

    /**
     * Resolves concrete dependency versions for a set of [graphNodes].
     *
     * Merges related coordinates (including KMP platform suffixes and capabilities) to resolve
     * a single unified version. Validates constraints and reports any conflicts
     * (such as incompatible strict versions) via the [reporter].
     *
     * @param graphNodes The discovered dependency nodes.
     * @param context Optional resolution context (e.g. Kotlin version).
     * @param reporter Optional reporter for conflicts and errors.
     * @return A map of [MavenCoordinate] to its resolved raw version string.
     */
    fun resolve(
        graphNodes: Collection<DependencyNode>,
        context: ResolutionContext? = null,
        reporter: ProblemReporter? = null
    ): Map<MavenCoordinate, String> {
        // Group components and capabilities into unique groups using a disjoint set (union-find)
        // to group coordinates by both their direct and capability coordinate keys.
        val nodeToGroup = mutableMapOf<DependencyNode, Int>()
        val groups = mutableListOf<MutableSet<DependencyNode>>()
        val keyToGroupIdx = mutableMapOf<String, Int>()

        // Joins a node into the group registered for the given coordinate key
        fun join(node: DependencyNode, key: String) {
            val existingGroupIdx = keyToGroupIdx[key]
            if (existingGroupIdx != null) {
                val nodeGroupIdx = nodeToGroup[node]
                if (nodeGroupIdx == null) {
                    nodeToGroup[node] = existingGroupIdx
                    groups[existingGroupIdx].add(node)
                } else if (nodeGroupIdx != existingGroupIdx) {
                    // Both are already grouped; merge groups
                    val (small, large) = if (groups[nodeGroupIdx].size < groups[existingGroupIdx].size) {
                        nodeGroupIdx to existingGroupIdx
                    } else {
                        existingGroupIdx to nodeGroupIdx
                    }
                    groups[small].forEach { n ->
                        nodeToGroup[n] = large
                        groups[large].add(n)
                    }
                    // Update key mapping to point all previously-mapped old group keys to the new large group index
                    keyToGroupIdx.forEach { (k, v) ->
                        if (v == small) {
                            keyToGroupIdx[k] = large
                        }
                    }
                    // The emptied group keeps its slot so that list indices stored in the maps
                    // stay valid; empty groups are skipped when resolving.
                    groups[small].clear()
                }
            } else {
                val nodeGroupIdx = nodeToGroup[node]
                if (nodeGroupIdx != null) {
                    keyToGroupIdx[key] = nodeGroupIdx
                } else {
                    val newIdx = groups.size
                    groups.add(mutableSetOf(node))
                    nodeToGroup[node] = newIdx
                    keyToGroupIdx[key] = newIdx
                }
            }
        }

        for (node in graphNodes) {
            // Keys are trimmed and lowercased so that coordinates differing only in case or
            // surrounding spaces join the same group.
            val groupId = node.coordinate.groupId.trim().lowercase()
            var artifactId = node.coordinate.artifactId.trim().lowercase()
            // Normalize KMP platform suffixes so that components like lottie-compose and lottie-compose-android
            // are fused into the same dependency group.
            if (artifactId.endsWith("-android") || artifactId.endsWith("-jvm")) {
                // Both suffixes are stripped in turn, so "foo-jvm-android" and "foo" share the key
                // "foo". A name that only ends in "-jvm" loses just that suffix.
                artifactId = artifactId.removeSuffix("-android").removeSuffix("-jvm")
            }
            val key = "$groupId:$artifactId"
            join(node, key)

            // Capability keys share the key space with coordinate keys, so a node declaring
            // another module's group:name as a capability joins that module's group.
            for (capability in node.capabilities) {
                val capGroup = capability.group.trim().lowercase()
                val capName = capability.name.trim().lowercase()
                val capKey = "$capGroup:$capName"
                join(node, capKey)
            }
        }

        val resolvedMap = mutableMapOf<MavenCoordinate, String>()

        for (nodes in groups) {
            if (nodes.isEmpty()) continue
            val firstNode = nodes.first()
            // The key in messages uses the first node's raw coordinate, not the normalized key
            // used for grouping.
            val groupKey = "${firstNode.coordinate.groupId}:${firstNode.coordinate.artifactId}"

            val constraints = mutableListOf<VersionConstraint>()
            val parsedVersions = mutableSetOf<MavenVersion>()

            nodes.forEach { node ->
                constraints.addAll(node.versionConstraints)
                node.requestedVersions.forEach { req ->
                    // Dynamic '+' versions are not permitted (MavenVersion throws on them); they are
                    // left out here and reported by the graph builder.
                    if (req.isNotBlank() && !req.trim().endsWith("+")) {
                        constraints.add(VersionConstraint(requires = req))
                        // Requested versions serve both as requires constraints and as candidate
                        // versions, so a requested version can be picked without being listed as
                        // available.
                        parsedVersions.add(MavenVersion(req))
                    }
                }
                node.availableVersions.forEach { avail ->
                    if (avail.isNotBlank()) {
                        parsedVersions.add(MavenVersion(avail))
                    }
                }
                node.dependencyConstraints.forEach { depConstraint ->
                    constraints.add(depConstraint)
                }
            }
            constraints.removeAll { c -> (listOfNotNull(c.requires, c.strictly, c.prefer) + c.reject).any { it.trim().endsWith("+") } }

            // Kotlin Stdlib JDK7/8 and Common Pinning policies
            val kotlinVersion = context?.kotlinVersion
            // The pinning checks only the first node of the group, so a group fused with other
            // coordinates follows that node's artifact name.
            if (kotlinVersion != null && firstNode.coordinate.groupId == "org.jetbrains.kotlin") {
                val artifact = firstNode.coordinate.artifactId
                val isCoreKotlin = artifact in setOf("kotlin-stdlib", "kotlin-reflect", "kotlin-stdlib-common")
                val isJdkSpecific = artifact == "kotlin-stdlib-jdk7" || artifact == "kotlin-stdlib-jdk8"
                
                val hasStrictly = constraints.any { it.strictly != null }
                // Pinning is skipped when any node already carries a strictly constraint, so an
                // explicit strict version wins over the context version.
                if (!hasStrictly) {
                    if (isCoreKotlin) {
                        constraints.add(VersionConstraint(strictly = kotlinVersion))
                    } else if (isJdkSpecific) {
                        val kVal = MavenVersion(kotlinVersion)
                        if (kVal >= MavenVersion("2.0.0")) {
                            constraints.add(VersionConstraint(strictly = kotlinVersion))
                        } else if (kVal >= MavenVersion("1.9.0") || kVal < MavenVersion("1.8.0")) {
                            if (kVal >= MavenVersion("1.9.0")) {
                                constraints.add(VersionConstraint(strictly = "1.8.22"))
                            }
                        } else {
                            // From 1.8.0 up to but not including 1.9.0, the JDK-specific artifacts
                            // are pinned to the Kotlin version itself.
                            constraints.add(VersionConstraint(strictly = kotlinVersion))
                        }
                    }
                }
            }

            val rejects = constraints.flatMap { it.reject }
                .filter { it.trim() != "_" }
                .map { MavenVersion(it) }
                .toSet()

            val strictlies = constraints.mapNotNull { it.strictly }.map { MavenVersion(it) }
            val hasStrict = strictlies.isNotEmpty()

            // If multiple strictlies, handle resolution conflicts
            if (hasStrict) {
                // When every strict constraint is a range, resolution goes on and the ranges act
                // as filters on the candidates.
                val concreteStricts = strictlies.filter { !it.isRange }
                if (concreteStricts.isNotEmpty()) {
                    val highestStrict = concreteStricts.max()
                    // Strict constraints conflict when their concrete versions differ or any
                    // strict range excludes the highest one. For example, strictly 1.0 and
                    // strictly 2.0 report an error and still resolve to 2.0.
                    val isConflict = concreteStricts.any { it != highestStrict } ||
                            strictlies.any { s: MavenVersion -> !s.contains(highestStrict) }
                    if (isConflict) {
                        reporter?.report(
                            id = "DependencyResolutionError",
                            severity = Severity.ERROR,
                            message = "Conflict: multiple strictly constraints for $groupKey are incompatible"
                        )
                    }
                    nodes.forEach { node ->
                        resolvedMap[node.coordinate] = highestStrict.raw
                    }
                    // A concrete strict version settles the group outright: requires, prefer,
                    // reject and available versions are not consulted.
                    continue
                }
            }

            // The highest concrete requires becomes a candidate even if it is not listed as
            // available. Range requires are left out of the floor.
            val requiredFloor = constraints.mapNotNull { it.requires }
                .map { MavenVersion(it) }
                .filter { !it.isRange }
                .maxOrNull()

            // Compile candidates
            val candidates = parsedVersions.toMutableList()
            if (requiredFloor != null) {
                candidates.add(requiredFloor)
            }

            // Filter valid candidates
            val validCandidates = candidates.filter { candidate ->
                if (candidate.isRange) return@filter false
                // Reject entries of "_" were dropped when the reject set was built, so they never
                // exclude a candidate.
                if (rejects.any { it.rejects(candidate) }) return@filter false
                if (hasStrict) {
                    strictlies.all { it.contains(candidate) }
                } else {
                    constraints.all { constraint ->
                        val rejected = constraint.reject.any { rejectRaw ->
                            rejectRaw.trim() != "_" && MavenVersion(rejectRaw).rejects(candidate)
                        }
                        if (rejected) return@all false

                        val req = constraint.requires?.let { MavenVersion(it) }
                        // A concrete requires works as a lower bound here. With requires 1.2 and
                        // 1.5, candidate 1.3 fails the first constraint and 1.5 passes both.
                        if (req != null && !req.isRange && candidate < req) {
                            return@all false
                        }

                        constraint.accepts(candidate)
                    }
                }
            }

            // Skip groups with no candidate versions and no strict constraints
            if (candidates.isEmpty() && strictlies.isEmpty()) {
                continue
            }

            val version = if (validCandidates.isEmpty()) {
                val hasConcreteCandidates = candidates.any { !it.isRange }
                if (!hasConcreteCandidates) {
                    continue
                }
                // If no single version intersects ALL constraints simultaneously,
                // but we have valid concrete candidate versions, pick the best candidate
                // that matches the strictly/rejects vectors.
                val fallbackCandidates = candidates.filter { candidate ->
                    if (candidate.isRange) return@filter false
                    if (rejects.any { it.rejects(candidate) }) return@filter false
                    if (strictlies.isNotEmpty()) {
                        strictlies.all { it.contains(candidate) }
                    } else {
                        true
                    }
                }

                if (fallbackCandidates.isNotEmpty()) {
                    fallbackCandidates.max()
                } else {
                    // Last resort drops the strict filter too, keeping only the reject set; an
                    // error is reported only when even that leaves nothing.
                    val lastResort = candidates.filter { !it.isRange && !rejects.any { r -> r.rejects(it) } }
                    if (lastResort.isEmpty()) {
                        reporter?.report(
                            id = "DependencyResolutionError",
                            severity = Severity.ERROR,
                            message = "No valid version found for $groupKey matching constraints: $constraints"
                        )
                        continue
                    }
                    lastResort.max()
                }
            } else {
                validCandidates.max()
            }

            // Apply prefer constraint evaluation
            var selected = version
            val prefers = constraints.mapNotNull { it.prefer }.map { MavenVersion(it) }
            if (prefers.isNotEmpty()) {
                // Only the highest prefer is tried; a lower prefer is never used, even when the
                // highest one is rejected or is a range.
                val highestPrefer = prefers.max()
                if (!highestPrefer.isRange) {
                    // Under strict ranges a preferred version needs only to fall in every strict
                    // range and avoid rejects. Otherwise every constraint must accept it.
                    val isValid = if (hasStrict) {
                        !rejects.any { it.rejects(highestPrefer) } && strictlies.all { it.contains(highestPrefer) }
                    } else {
                        constraints.all { it.accepts(highestPrefer) }
                    }
                    if (isValid) {
                        // A valid prefer replaces the chosen version even when it is lower than
                        // the highest valid candidate.
                        selected = highestPrefer
                    }
                }
            }

            // Every coordinate in a group, including platform variants and capability providers,
            // maps to the same raw version string.
            nodes.forEach { node ->
                resolvedMap[node.coordinate] = selected.raw
            }
        }

        return resolvedMap
    }
}
