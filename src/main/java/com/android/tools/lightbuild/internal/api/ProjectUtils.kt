/*
 * Creates one Gradle exporter per applied feature plugin, loading the class named in its metadata
 * and instantiating it reflectively.
 */
package com.android.tools.lightbuild.internal.api

import com.android.tools.lightbuild.internal.api.plugin.FeaturePluginGradleExporter

val Project.featurePluginExporters:
    List<FeaturePluginGradleExporter>
    get() {
        return appliedPlugins
            .filterIsInstance<AppliedFeaturePlugin>()
            .map { featurePlugin ->
                // The exporter class is loaded through the plugin's own class loader.
                val exporterClass =
                    featurePlugin.plugin.javaClass.classLoader.loadClass(
                        featurePlugin.metadata.gradleModuleExporter
                    )
                // Needs an accessible no-argument constructor; a fresh instance is created on
                // every property read.
                exporterClass.getDeclaredConstructor().newInstance()
                    as FeaturePluginGradleExporter
            }
    }
