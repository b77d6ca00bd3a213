package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.internal.api.plugin.PluginExtensionContainer
import com.google.devtools.build.skyframe.SkyValue
import java.io.File

/**
 * Build configuration for a single module.
 *
 * Contains the parsed [ModuleConfig], direct module dependencies, resolved external dependency
 * references, and plugin extension instances.
 */
data class ModuleBuildConfigValue(
    val moduleName: String,
    val modulePath: String,
    val moduleDir: File,
    val config: ModuleConfig,
    val rawConfig: Map<String, Any>,
    val resolvedModule: Any?,
    val internalModuleDependencies: List<InternalModuleDependency> = emptyList(),
    val mainExternalDependencies: List<ConfiguredDependency.ExternalMavenDependency> = emptyList(),
    val extensions: PluginExtensionContainer = PluginExtensionContainer.EMPTY,
) : SkyValue {
    /**
     * Computed on first access and then reused. It follows the order of internalModuleDependencies
     * and keeps any repeated paths, giving an empty list when there are no internal dependencies.
     */
    val directModuleDependencies: List<String> by lazy {
        internalModuleDependencies.map { it.modulePath }
    }
}
