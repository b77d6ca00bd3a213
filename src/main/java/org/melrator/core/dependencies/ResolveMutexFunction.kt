/*
 * Forwards a coordinate key to the resolver's getResolveMutex so it can be passed as an (Any) ->
 * Mutex function.
 */
package org.melrator.core.dependencies

import kotlinx.coroutines.sync.Mutex

internal class ResolveMutexFunction(
    private val receiver: DependencyResolver
) : (Any) -> Mutex {
    override fun invoke(coordinateKey: Any): Mutex = receiver.getResolveMutex(coordinateKey)
}
