/*
 * Defines a function that returns a new Mutex on each call and ignores its String input.
 */
package org.melrator.core.dependencies.network

import kotlinx.coroutines.sync.Mutex

private val ArtifactDownloaderDownloadNodeMutex = java.util.function.Function<String, Mutex> {
    Mutex()
}
