/*
 * Groups module and maven KSP dependency lists, with no catalog list here.
 */
package com.android.tools.lightbuild.internal.api.dsl

interface KspDependenciesConfig {
    val module: List<ModuleKspDependency>
    val maven: List<MavenKspDependency>
}
