/*
 * Turns module and manifest capabilities into SkyframePlugin instances and merges the extension
 * maps those plugins return. Every lookup goes through resolveAndInstantiateSkyframePlugin, which
 * keeps one shared instance per implementation class name and remembers names that failed.
 * instantiatePluginsForModule handles one module's platform plugin and then its feature plugins,
 * and loadExtensions builds on it; getAllSkyframePlugins instead walks every manifest.
 */
package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.FeatureCapabilityType
import com.android.tools.lightbuild.internal.api.plugin.PluginExtensionContainer
import com.android.tools.lightbuild.internal.api.plugin.SkyframePlugin
import com.android.tools.lightbuild.private_.api.ResolvedModule
import java.io.File

/**
 * A specialized version of [BasePluginManager] specifically for fetching Skyframe plugins.
 * It provides methods to instantiate [SkyframePlugin] objects.
 */
class SkyframePluginManager(
    apiClassLoader: ClassLoader,
    localResourceDirs: List<File> = emptyList(),
    reporter: com.android.tools.lightbuild.internal.api.ProblemReporter
) : BasePluginManager(apiClassLoader, localResourceDirs, reporter) {

    /**
     * Both class-name hooks return the Skyframe implementation class of the capability, which
     * becomes the cache key and the name given to instantiateClass.
     */
    override fun getPlatformPluginClassName(
        capability: CapabilityType
    ): String {
        return capability.skyframeImplementationClass
    }

    override fun getFeaturePluginClassName(
        capability: FeatureCapabilityType
    ): String {
        return capability.skyframeImplementationClass
    }

    /**
     * Shared across all modules and calls on this manager, so every module needing a class gets
     * the same plugin object.
     */
    private val pluginInstanceCache = java.util.concurrent.ConcurrentHashMap<String, SkyframePlugin>()
    private val failedPluginClasses = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    private fun resolveAndInstantiateSkyframePlugin(
        className: String,
        errorMessagePrefix: String,
        severity: Severity,
        reporter: com.android.tools.lightbuild.internal.api.ProblemReporter
    ): SkyframePlugin? {
        // Cache hits and known failures return before instantiateClass, so errorMessagePrefix,
        // severity and reporter only matter on the first attempt for a class name; a failed class
        // is never retried or reported again.
        pluginInstanceCache[className]?.let { return it }
        if (failedPluginClasses.contains(className)) return null

        val instance = instantiateClass(
            className = className,
            expectedType = SkyframePlugin::class,
            errorMessagePrefix = errorMessagePrefix,
            severity = severity,
            reporter = reporter
        )
        if (instance == null) {
            failedPluginClasses.add(className)
            return null
        }
        
        // Two threads can both miss the cache and build an instance; putIfAbsent keeps whichever
        // was stored first, and the other thread drops its own object and returns the stored one.
        val resolved = pluginInstanceCache.putIfAbsent(className, instance)
        return resolved ?: instance
    }

    /**
     * Given a resolved module, instantiate the appropriate Skyframe plugins.
     */
    fun instantiatePluginsForModule(
        resolvedModule: ResolvedModule,
        reporter: com.android.tools.lightbuild.internal.api.ProblemReporter = this.reporter
    ): List<SkyframePlugin> {
        // Order is the platform plugin first, then features in resolvedFeatures order, and
        // loadExtensions uses this order to decide which value wins a duplicate key. If platform
        // and feature name the same class, the cached instance is added twice.
        val plugins = mutableListOf<SkyframePlugin>()

        getPlatformCapability(resolvedModule)?.let { platformPluginType ->
            val className = getPlatformPluginClassName(platformPluginType)
            val plugin = resolveAndInstantiateSkyframePlugin(
                className = className,
                errorMessagePrefix = "Failed to load extension from Skyframe plugin",
                severity = Severity.ERROR,
                reporter = reporter
            )
            if (plugin != null) {
                plugins.add(plugin)
            }
        }

        // Features without a feature capability add nothing, so a module with neither capability
        // yields an empty list.
        resolvedModule.resolvedFeatures.forEach { feature ->
            getFeatureCapability(feature)?.let { featurePluginType ->
                val className = getFeaturePluginClassName(featurePluginType)
                val plugin = resolveAndInstantiateSkyframePlugin(
                    className = className,
                    errorMessagePrefix = "Failed to load extension from Skyframe feature plugin",
                    severity = Severity.ERROR,
                    reporter = reporter
                )
                if (plugin != null) {
                    plugins.add(plugin)
                }
            }
        }

        return plugins
    }

    /**
     * Load extension objects from applied Skyframe plugins evaluated against raw configuration.
     */
    fun loadExtensions(
        resolvedModule: ResolvedModule,
        rawConfig: Map<String, Any>,
        reporter: com.android.tools.lightbuild.internal.api.ProblemReporter = this.reporter
    ): PluginExtensionContainer {
        val allExtensions = mutableMapOf<String, Any?>()
        
        val plugins = instantiatePluginsForModule(resolvedModule, reporter)
        
        plugins.forEach { plugin ->
            val loadedExtensions = plugin.loadExtensions(rawConfig)
            loadedExtensions.forEach { (key, value) ->
                if (allExtensions.containsKey(key)) {
                    reporter.report(
                        id = "PluginError",
                        severity = Severity.WARNING,
                        message = "Duplicate extension key '$key' loaded for module ${resolvedModule.name}; overwriting previous value"
                    )
                }
                // Last writer wins: platform {a=1} then feature {a=2} reports one warning and
                // leaves a=2.
                allExtensions[key] = value
            }
        }
        
        // Nulls are kept while merging and dropped only here, so platform {a=1} then feature
        // {a=null} warns and leaves no a at all. EMPTY is used only when no plugin returned any
        // key; all-null keys give a container over an empty map.
        return if (allExtensions.isEmpty()) PluginExtensionContainer.EMPTY else PluginExtensionContainer(allExtensions.mapNotNull { (k, v) -> v?.let { k to it } }.toMap())
    }

    /**
     * Iterates over all installed plugins and instantiates their implementations.
     */
    fun getAllSkyframePlugins(reporter: com.android.tools.lightbuild.internal.api.ProblemReporter = this.reporter): List<SkyframePlugin> {
        val plugins = mutableListOf<SkyframePlugin>()
        // Deduplicates within this call, so a class named by several capabilities or manifests is
        // listed once.
        val seenClasses = mutableSetOf<String>()

        fun collectAndInstantiate(className: String, pluginId: String) {
            if (seenClasses.add(className)) {
                // Uses WARNING rather than the ERROR used for module loading, but a class that
                // already failed on this manager returns null here without a new report.
                val instance = resolveAndInstantiateSkyframePlugin(
                    className = className,
                    errorMessagePrefix = "Failed to instantiate Skyframe plugin class for $pluginId",
                    severity = Severity.WARNING,
                    reporter = reporter
                )
                if (instance != null) {
                    plugins.add(instance)
                }
            }
        }

        allManifests.mapNotNull { it.plugin }.forEach { plugin ->
            plugin.capabilities.types.forEach { typeMap ->
                typeMap.values.forEach { capability ->
                    collectAndInstantiate(getPlatformPluginClassName(capability), plugin.id)
                }
            }
        }

        allManifests.mapNotNull { it.feature }.forEach { feature ->
            feature.capabilities.types.values.forEach { featurePluginType ->
                collectAndInstantiate(getFeaturePluginClassName(featurePluginType), feature.id)
            }
        }

        return plugins
    }
}
