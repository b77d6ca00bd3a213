/*
 * Extends Task with a gradlew file, working directory and Gradle task path, plus an onComplete
 * callback taking an exit code.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.Task
import java.io.File

interface DelegatingTask : Task {
  val gradlewFile: File
  val workingDir: File
  val gradleTaskPath: String

  fun onComplete(exitCode: Int)
}
