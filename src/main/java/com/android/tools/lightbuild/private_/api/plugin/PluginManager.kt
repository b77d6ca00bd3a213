/*
 * Adds nothing to GradlePluginManager and only forwards the class loader, resource directories and
 * reporter to its constructor.
 */
package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.ProblemReporter
import java.io.File

open class PluginManager(
    apiClassLoader: ClassLoader,
    localResourceDirs: List<File> = emptyList(),
    reporter: ProblemReporter,
) : GradlePluginManager(apiClassLoader, localResourceDirs, reporter)
