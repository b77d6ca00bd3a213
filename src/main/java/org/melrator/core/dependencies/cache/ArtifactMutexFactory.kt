/*
 * Creates a new Mutex on every call; the key is ignored.
 */
package org.melrator.core.dependencies.cache

import java.util.function.Function
import kotlinx.coroutines.sync.Mutex

internal object ArtifactMutexFactory : Function<String, Mutex> {
    override fun apply(key: String) = Mutex()
}
