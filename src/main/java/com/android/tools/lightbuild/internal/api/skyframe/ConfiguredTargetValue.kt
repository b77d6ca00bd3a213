package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.plugin.PluginExtensionContainer
import com.google.devtools.build.skyframe.SkyValue
import java.io.File

/**
 * Value for configured target state.
 *
 * Structurally parallel to [ConfiguredModuleValue]:
 *   - Carries a reference to [ModuleBuildConfigValue] (the containing module's build config)
 *   - Delegates [moduleDir] to [moduleBuildConfig.moduleDir]
 *   - Exposes [extensions] via PluginExtensionContainer
 *
 * @property targetPath Full path: "module-path:target-name"
 * @property targetName Target name extracted from the path.
 * @property resolvedTarget The analyzed target.
 * @property directTargetDependencies Target paths this target explicitly depends on.
 * @property directModuleDependencies Module paths this target directly depends on.
 * @property transitiveTargetDependencies Full transitive closure of target paths.
 * @property moduleBuildConfig Build config of the containing module. Provides [moduleDir]
 *   and [extensions].
 */
data class ConfiguredTargetValue(
    val targetPath: String,
    val targetName: String,
    val resolvedTarget: Any?,
    val directTargetDependencies: List<String>,
    val directModuleDependencies: List<String>,
    val transitiveTargetDependencies: Set<String>,
    val moduleBuildConfig: ModuleBuildConfigValue,
) : SkyValue {
    /**
     * Derives [targetName] from [targetPath] (empty when the path has no ':') and
     * [directModuleDependencies] from [moduleBuildConfig].
     */
    constructor(
        targetPath: String,
        resolvedTarget: Any?,
        directTargetDependencies: List<String>,
        transitiveTargetDependencies: Set<String>,
        moduleBuildConfig: ModuleBuildConfigValue,
    ) : this(
        targetPath = targetPath,
        targetName = targetPath.substringAfterLast(':', ""),
        resolvedTarget = resolvedTarget,
        directTargetDependencies = directTargetDependencies,
        directModuleDependencies = moduleBuildConfig.directModuleDependencies,
        transitiveTargetDependencies = transitiveTargetDependencies,
        moduleBuildConfig = moduleBuildConfig,
    )

    /** Module path of the containing module — delegates to [moduleBuildConfig.modulePath]. */
    val modulePath: String get() = moduleBuildConfig.modulePath

    /** Directory of the containing module — delegates to [moduleBuildConfig.moduleDir]. */
    val moduleDir: File get() = moduleBuildConfig.moduleDir

    /**
     * Extension container — delegates to [moduleBuildConfig.extensions].
     */
    val extensions: PluginExtensionContainer get() = moduleBuildConfig.extensions
}
