package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.dsl.ProjectConfig
import com.google.devtools.build.skyframe.SkyValue
import java.io.File

/**
 * Project-level configuration and metadata.
 */
data class ProjectValue(
    val name: String,
    val projectDir: File,
    val modules: List<String>,
    val moduleDirs: List<File>,
    val repositories: List<String>,
    val lightbuildVersion: String?,
    val kotlinVersion: String,
    val jvmTarget: Int,
    val config: ProjectConfig,
) : SkyValue
