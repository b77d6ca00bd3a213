package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.util.HostInfo
import com.android.tools.lightbuild.internal.api.util.LumePaths
import java.io.File

/**
 * Sets up delegation from a GradleDelegatingTask to Gradle.
 *
 * @param project The current project.
 * @param targetGradleTask The Gradle task to delegate to (e.g., ":compileKotlin").
 * @param customGradlePath Optional path to a custom Gradle binary or wrapper.
 */
fun GradleDelegatingTask.configureDelegation(
  project: Project,
  targetGradleTask: String,
  customGradlePath: String? = null,
) {
  // The wrapper script name follows the host OS and is only used when no custom path is given.
  val gradlewFileName = if (HostInfo.isWindows) "gradlew.bat" else "gradlew"

  // Internal Gradle wrapper directory under the root project
  val rootProject = generateSequence(project) { it.parent }.last()
  val defaultGradleDir = File(rootProject.projectDir, ".lightbuild/gradle")

  this.gradlewFile =
    if (customGradlePath != null) {
      val customFile = File(customGradlePath)
      if (customFile.isAbsolute) {
        customFile
      } else {
        // Relative custom paths resolve against this project's directory, not the root project.
        File(project.projectDir, customGradlePath)
      }
    } else {
      File(defaultGradleDir, gradlewFileName)
    }

  // Gradle always runs from the root's shared wrapper directory, even when a custom binary is
  // used.
  this.workingDir = defaultGradleDir

  // Qualify the task with the project's Gradle path unless it is already absolute
  this.gradleTaskPath =
    if (targetGradleTask.startsWith(":")) {
      targetGradleTask
    } else {
      val gradlePath = LumePaths.toGradlePath(project)
      // Example: the root path ":" plus "build" gives ":build", while ":app" gives ":app:build".
      if (gradlePath == ":") {
        ":$targetGradleTask"
      } else {
        "$gradlePath:$targetGradleTask"
      }
    }

  // Plain console output keeps lines in a form the line-by-line compiler output parser can match.
  this.gradleArgs = "--console=plain"
  this.dependsOn.add(":exportToGradle")
}
