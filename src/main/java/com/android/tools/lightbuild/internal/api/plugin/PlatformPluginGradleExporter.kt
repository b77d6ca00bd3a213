package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.Project
import java.io.File

/**
 * Interface to be implemented by platform plugins that want to export their settings to Gradle.
 */
interface PlatformPluginGradleExporter {

    /**
     * Called when export to Gradle is happening.
     *
     * Implementers should export settings to the referenced file.
     */
    fun export(project: Project, file: File)
}
