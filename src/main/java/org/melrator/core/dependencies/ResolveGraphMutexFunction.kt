/*
 * Forwards a label to the resolver's getResolveGraphMutex so it can be passed as an (Any) -> Mutex
 * function.
 */
package org.melrator.core.dependencies

import kotlinx.coroutines.sync.Mutex

internal class ResolveGraphMutexFunction(
    private val receiver: DependencyResolver
) : (Any) -> Mutex {
    override fun invoke(label: Any): Mutex = receiver.getResolveGraphMutex(label)
}
