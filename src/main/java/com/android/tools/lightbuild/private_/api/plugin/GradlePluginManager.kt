/*
 * Applies a resolved module's platform plugin and then each of its resolved feature plugins to a
 * target project. For each plugin it looks up a capability, turns that into an implementation
 * class name through the overridable name methods, and creates the class with the inherited
 * instantiateClass. Each plugin that is created is appended to the project's applied-plugin list.
 * Lookup failures are sent to the reporter instead of being thrown.
 */
package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.AppliedFeaturePlugin
import com.android.tools.lightbuild.internal.api.AppliedPlatformPlugin
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.FeatureCapabilityType
import com.android.tools.lightbuild.internal.api.plugin.Plugin
import com.android.tools.lightbuild.private_.api.ResolvedModule
import java.io.File
import java.util.logging.Level

/** Plugin manager for Gradle builds; applies platform and feature plugins to a project. */
open class GradlePluginManager(
    apiClassLoader: ClassLoader,
    localResourceDirs: List<File> = emptyList(),
    reporter: ProblemReporter,
) : BasePluginManager(apiClassLoader, localResourceDirs, reporter) {

  /**
   * Both name methods pass false to getPluginClass, so subclasses that need a different
   * implementation class can override them.
   */
  override fun getPlatformPluginClassName(capability: CapabilityType): String {
    return capability.getPluginClass(false)
  }

  override fun getFeaturePluginClassName(capability: FeatureCapabilityType): String {
    return capability.getPluginClass(false)
  }

  fun applyResolvedPlugins(resolvedModule: ResolvedModule, target: Project) {
    val type = resolvedModule.config.type
    val pluginType = getPlatformCapability(resolvedModule)
    // A missing platform capability ends the whole method, so none of the module's feature plugins
    // are applied either.
    if (pluginType == null) {
      reporter.report("PluginError", Severity.ERROR, "cannot find implementation for plugin type $type")
      return
    }
    val typeSpecificImpl = getPlatformPluginClassName(pluginType)
    logger.log(
        Level.FINE,
        "applying plugin : type=$type, " +
            "pluginMetadata.id=${resolvedModule.platformPlugin.id}, " +
            "implClassName=$typeSpecificImpl"
    )
    val platformPlugin =
        instantiateClass(
            typeSpecificImpl,
            Plugin::class,
            errorMessagePrefix = "Failed to apply plugin ${resolvedModule.platformPlugin.id}",
        )
    // A null result from instantiateClass skips only the platform entry, and the feature loop
    // still runs. The entry is added only when appliedPlugins is really a MutableList at runtime;
    // otherwise the safe cast yields null and nothing is recorded.
    if (platformPlugin != null) {
      (target.appliedPlugins as? MutableList<Any>)?.add(
          AppliedPlatformPlugin(
              plugin = platformPlugin,
              pluginType = pluginType,
              metadata = resolvedModule.platformPlugin,
          )
      )
    }

    for (matched in resolvedModule.resolvedFeatures) {
      val featurePluginType = getFeatureCapability(matched)
      // A feature without a capability is reported and skipped, and the remaining features are
      // still applied in order.
      if (featurePluginType == null) {
        reporter.report("PluginError", Severity.ERROR, "Feature plugin ${matched.id} does not declare a default type")
        continue
      }
      val featureTypeSpecificImpl = getFeaturePluginClassName(featurePluginType)
      logger.log(
          Level.FINE,
          "applying feature plugin : id=${matched.id}, " +
              "implClassName=$featureTypeSpecificImpl"
      )
      val featurePlugin =
          instantiateClass(
              featureTypeSpecificImpl,
              Plugin::class,
              errorMessagePrefix = "Failed to apply feature plugin ${matched.id}",
          )
      // The recorded pluginType is a new CapabilityType built from the chosen class name with an
      // empty map. It copies only the skyframe implementation class from the feature capability.
      if (featurePlugin != null) {
        (target.appliedPlugins as? MutableList<Any>)?.add(
            AppliedFeaturePlugin(
                plugin = featurePlugin,
                pluginType =
                    CapabilityType(
                        featureTypeSpecificImpl,
                        emptyMap(),
                        skyframeImplementationClass = featurePluginType.skyframeImplementationClass,
                    ),
                metadata = matched,
            )
        )
      }
    }
  }
}
