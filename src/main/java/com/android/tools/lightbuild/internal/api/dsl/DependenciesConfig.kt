/*
 * Groups dependency lists by kind; implementers may omit catalog, which defaults to empty.
 */
package com.android.tools.lightbuild.internal.api.dsl

interface DependenciesConfig {
    val module: List<ModuleDependency>
    val maven: List<MavenDependency>
    val catalog: List<CatalogDependency>
        get() = emptyList()
}
