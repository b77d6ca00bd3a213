package com.android.tools.lightbuild.internal.api.skyframe

/**
 * A local module dependency together with its scoped dependency set.
 */
data class ScopedModuleDependency(
    val module: ConfiguredDependency.LocalModuleDependency,
    val dependencies: DependencySet = DependencySet.EMPTY,
)
