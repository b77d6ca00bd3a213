/*
 * Read-only contract for a module: identity strings, its directory on disk, plugin extensions and
 * four separate lists of configured dependencies.
 */
package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.skyframe.ConfiguredDependency
import java.io.File

interface Module {
    val moduleName: String
    val modulePath: String
    val moduleDir: File
    val group: String
    val version: String
    val platform: String
    val type: String
    val extensions: PluginExtensionContainer
    /**
     * The interface does not define how these four dependency lists relate.
     */
    val directDependencies: List<ConfiguredDependency>
    val transitiveDependencies: List<ConfiguredDependency>
    val runtimeDependencies: List<ConfiguredDependency>
    val compileDependencies: List<ConfiguredDependency>
}
