/*
 * Holds thread-safe lookup tables for dependency metadata, each keyed by a coordinate paired with
 * a string. Finished results go in the bom, pom and metadata maps, while pomRequests holds a
 * pending Deferred per pom key. Per-key mutexes let callers serialize bom and metadata work for
 * the same key.
 */
package org.melrator.core.dependencies.graph

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import org.melrator.core.dependencies.metadata.GradleModuleMetadataParser
import org.melrator.core.dependencies.metadata.PomDependencyEntry
import org.melrator.core.dependencies.metadata.PomDependencyInfo
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository

/**
 * A cache container for dependency metadata fetch results.
 */
class DependencyMetadataCache {
    /**
     * Maps each key to the managed entries read for it, indexed by the coordinate each entry
     * manages.
     */
    internal val bomCache = ConcurrentHashMap<Pair<MavenCoordinate, String>, Map<MavenCoordinate, PomDependencyEntry>>()
    /**
     * Either half of the stored pair may be null, so a lookup that found nothing can still be kept
     * as an entry.
     */
    internal val pomCache =
        ConcurrentHashMap<Pair<MavenCoordinate, String>, Pair<PomDependencyInfo?, MavenRepository?>>()
    internal val metadataCache =
        ConcurrentHashMap<Pair<MavenCoordinate, String>, MetadataResult>()

    private val bomMutexes = ConcurrentHashMap<Pair<MavenCoordinate, String>, Mutex>()
    private val metadataMutexes = ConcurrentHashMap<Pair<MavenCoordinate, String>, Mutex>()

    /**
     * Stores the pending job rather than its result, so a later caller for the same key can await
     * the same job.
     */
    internal val pomRequests =
        ConcurrentHashMap<Pair<MavenCoordinate, String>, Deferred<Pair<PomDependencyInfo?, MavenRepository?>>>()

    /**
     * computeIfAbsent is atomic here, so concurrent callers with one key share a single Mutex;
     * entries are never removed, so the map grows with each distinct key.
     */
    fun getBomMutex(key: Pair<MavenCoordinate, String>): Mutex = bomMutexes.computeIfAbsent(key) { Mutex() }
    fun getMetadataMutex(key: Pair<MavenCoordinate, String>): Mutex =
        metadataMutexes.computeIfAbsent(key) { Mutex() }

    /**
     * Bundles one metadata lookup's outcome; any of the three fields may be null.
     */
    data class MetadataResult(
        val pomInfo: PomDependencyInfo?,
        val moduleMetadata: GradleModuleMetadataParser.ModuleMetadata?,
        val repository: MavenRepository?
    )
}
