/*
 * Optional Gradle settings, each defaulting to null, empty or false.
 */
package org.melrator.android.cli.context

import java.io.File

data class GradleContext(
    val gradleDistribution: File? = null,
    val gradleUserHomeDir: File? = null,
    val offlineRepos: List<File> = emptyList(),
    val gradleKotlinInProcessStrategy: Boolean = false,
)
