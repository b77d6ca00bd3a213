/*
 * Names a test suite and gives it optional dependency and KSP processor configs.
 */
package com.android.tools.lightbuild.internal.api.dsl

interface TestSuiteConfig {
    val name: String
    val dependencies: DependenciesConfig?
    val kspProcessors: KspDependenciesConfig?
}
