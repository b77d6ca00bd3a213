/*
 * Resolves string coordinates into a DependencyResolutionResult, using the main source set and
 * non-runtime resolution by default.
 */
package com.android.tools.lightbuild.internal.api.artifacts

interface DependencyResolver {
    fun resolve(
        coordinates: Iterable<String>,
        sourceSetName: String = "main",
        isRuntime: Boolean = false
    ): DependencyResolutionResult

    /**
     * Wraps the single string in a one-element list and delegates to the iterable overload with
     * the same arguments.
     */
    fun resolve(
        coordinates: String,
        sourceSetName: String = "main",
        isRuntime: Boolean = false
    ): DependencyResolutionResult = resolve(listOf(coordinates), sourceSetName, isRuntime)
}
