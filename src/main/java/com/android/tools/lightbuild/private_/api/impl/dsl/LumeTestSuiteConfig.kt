/*
 * Immutable TestSuiteConfig value. Unless passed explicitly, each instance gets its own new
 * DependenciesConfig and KspDependenciesConfig, and either one may be null.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

import com.android.tools.lightbuild.internal.api.dsl.TestSuiteConfig

data class LumeTestSuiteConfig(
    override val name: String = "",
    override val dependencies: DependenciesConfig? = DependenciesConfig(),
    override val kspProcessors: KspDependenciesConfig? = KspDependenciesConfig(),
) : TestSuiteConfig
