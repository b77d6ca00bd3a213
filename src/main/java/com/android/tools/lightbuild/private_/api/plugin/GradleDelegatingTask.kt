package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.LumeText
import com.android.tools.lightbuild.private_.api.DefaultTask
import com.android.tools.lightbuild.private_.api.DelegatingTask
import java.io.File

/**
 * A Gradle task that invokes another Gradle task using the Gradle wrapper script.
 */
open class GradleDelegatingTask : DefaultTask(), DelegatingTask, Runnable {

  /**
   * The file for the gradle wrapper script to run.
   */
  override lateinit var gradlewFile: File

  /**
   * The current working directory where the gradle commands will be executed.
   */
  override lateinit var workingDir: File

  /**
   * The path of the Gradle task to execute.
   */
  override lateinit var gradleTaskPath: String

  /**
   * Additional arguments for the gradle invocation.
   */
  var gradleArgs: String = "--quiet"

  /**
   * Whether to use TeamCity-style output.
   */
  var useTeamCityOutput: Boolean = false

  override fun onComplete(exitCode: Int) {
    // Override to add post-complete actions.
  }

  override fun run() {
    val executable = gradlewFile.absolutePath
    // Ensures the wrapper script can be started even if it lost its executable bit.
    File(executable).setExecutable(true)

    // Options in gradleArgs are separated by whitespace, and each reaches Gradle as its own argument.
    val process = ProcessBuilder(listOf(executable) + gradleArgs.split(Regex("\\s+")).filter { it.isNotEmpty() } + gradleTaskPath)
      .directory(workingDir)
      .redirectErrorStream(true)
      .start()

    // Output is consumed before waitFor, so the child cannot block on a full pipe; stderr is
    // merged into the same stream.
    val processor = GradleOutputProcessor({ line: LumeText -> println(line) }) { p, s ->
      onProgress(p, s)
    }
    processor.process(process.inputStream)

    val exitCode = process.waitFor()
    // onComplete runs before the failure is thrown, so subclasses still see non-zero exit codes
    // and can collect partial results.
    onComplete(exitCode)
    if (exitCode != 0) {
      throw RuntimeException("Gradle task $gradleTaskPath failed with exit code $exitCode")
    }
  }
}
