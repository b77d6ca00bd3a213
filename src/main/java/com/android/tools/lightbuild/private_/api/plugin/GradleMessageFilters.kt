/*
 * Sorts single lines of Gradle console output into failure-block boundaries and lines to drop.
 * isFailureBlockStart and isFailureBlockEnd mark where a failure report begins and ends.
 * shouldFilter decides whether a line is noise: daemon and configuration chatter, task and
 * progress lines, separators, and the boilerplate around failure reports. Each check tests only
 * its own line, and regex checks use Regex.matches, which must match the whole string rather than
 * part of it.
 */
package com.android.tools.lightbuild.private_.api.plugin

internal object GradleMessageFilters {
  /**
   * A line can start a block and still be filtered: "FAILURE: Build completed with 7 failures."
   * passes here and also returns true from shouldFilter, as does any line matching
   * TASK_FAILED_EXC_REGEX.
   */
  fun isFailureBlockStart(plainLine: String): Boolean {
    return plainLine.startsWith("FAILURE: Build failed") ||
           plainLine.startsWith("FAILURE: Build completed with") ||
           OutputMatchers.TASK_FAILED_EXC_REGEX.matches(plainLine)
  }

  /**
   * A marker such as "BUILD FAILED in 12s" also matches shouldFilter's "BUILD FAILED" prefix, so
   * the end line itself is dropped.
   */
  fun isFailureBlockEnd(plainLine: String): Boolean {
    return plainLine.startsWith("BUILD FAILED in")
  }

  /**
   * Returns true when the line should be dropped. The result is an OR of every check, so their
   * order does not change it. Prefix checks on plainLine fail if the line has leading spaces,
   * which is why indented hints such as "> Run with" are tested on trimmedLine.
   */
  fun shouldFilter(plainLine: String, trimmedLine: String): Boolean {
    if (plainLine.startsWith("> Configure project :")) {
      return true
    }
    if (plainLine.startsWith("Starting a Gradle Daemon") ||
        plainLine.startsWith("> Starting Daemon") ||
        plainLine.startsWith("> IDLE") ||
        plainLine.startsWith("> Evaluating settings") ||
        plainLine.startsWith("> Loading projects") ||
        plainLine.startsWith("> root project") ||
        plainLine.startsWith("Configuration cache entry stored.") ||
        plainLine.startsWith("BUILD SUCCESSFUL") ||
        plainLine.startsWith("BUILD FAILED") ||
        OutputMatchers.ACTIONABLE_TASK_REGEX.matches(plainLine) ||
        OutputMatchers.PROGRESS_BARS_REGEX.matches(plainLine) ||
        plainLine.startsWith("-----------") ||
        plainLine.startsWith("==============================================================================") ||
        OutputMatchers.TASK_FAILED_EXC_REGEX.matches(plainLine)) {
      return true
    }
    // These well-known messages are compared in their trimmed form, so indentation does not stop a
    // match.
    if (isWellKnownMessageToFilter(trimmedLine)) return true

    // Boilerplate around Gradle failure reports
    return plainLine.startsWith("* What went wrong:") ||
           plainLine.startsWith("* Try:") ||
           // "> Run with --stacktrace ..." option suggestions
           trimmedLine.startsWith("> Run with ") ||
           trimmedLine.startsWith("> Get more help at") ||
           trimmedLine.startsWith("> A failure occurred while executing") ||
           // "> Task failed with an exception."
           trimmedLine.startsWith("> Task failed with an exception.") ||
           plainLine.startsWith("Execution failed for task") ||
           // "FAILURE: Build failed with an exception."
           plainLine.startsWith("FAILURE: Build failed with an exception.") ||
           // "FAILURE: Build completed with 7 failures."
           plainLine.startsWith("FAILURE: Build completed with") ||
           // "Compilation error. See log for more details"
           trimmedLine.contains("Compilation error. See log")
  }

  /**
   * Each test returns at its first hit, and any single hit is enough to drop the line.
   */
  private fun isWellKnownMessageToFilter(trimmed: String): Boolean {
    if (trimmed == ">") {
      return true
    }
    if (OutputMatchers.LOG_LINE_REGEX.matches(trimmed)) {
      return true
    }
    // "[Incubating] Problems report is available at: file:///.../html/index.html"
    if (trimmed.startsWith("[Incubating] Problems report is available at:")) {
      return true
    }
    if (trimmed.startsWith("Deprecated Gradle features were used in this build, making it incompatible with Gradle")) {
      return true
    }
    if (trimmed.startsWith("You can use '--warning-mode all' to show the individual deprecation warnings")) {
      return true
    }
    // Both the prefix and the substring must be present, so a different page under the same docs
    // link is kept.
    if (trimmed.startsWith("For more on this, please refer to https://docs.gradle.org/") &&
        trimmed.contains("userguide/command_line_interface.html")) {
      return true
    }
    if (trimmed.startsWith("Consider enabling configuration cache to speed up this build: https://docs.gradle.org/")) {
      return true
    }
    // "w: Detected multiple Kotlin daemon sessions at xxx."
    if (trimmed.startsWith("w: Detected multiple Kotlin daemon sessions at")) {
      return true
    }
    // "INFO [AndroidInfo] BaseAndroidPlugin apply : Applying Android Tools Base plugins..."
    if (trimmed.contains("BaseAndroidPlugin apply : Applying Android")) {
      return true
    }
    if (trimmed.startsWith("SLF4J(W):")) {
      return true
    }
    if (trimmed.startsWith("SLF4J:")) {
      return true
    }
    if (trimmed.startsWith("Calculating task graph as no cached configuration is available for tasks:")) {
      return true
    }
    if (trimmed.startsWith("Calculating task graph as configuration cache cannot be reused because")) {
      return true
    }
    if (trimmed.startsWith("Reusing configuration cache.")) {
      return true
    }
    if (trimmed.startsWith("Configuration cache entry reused.")) {
      return true
    }
    if (trimmed.startsWith("Critical Path Graph:")) {
      return true
    }
    if (trimmed.startsWith("WARNING: The option setting 'android.r8.gradual.support=true' is experimental.")) {
      return true
    }
    if (trimmed == "The current default is 'false'.") {
      return true
    }
    // Filter out terminal progress escape sequences (OSC 9;4)
    if (trimmed.contains("9;4;0") || trimmed.contains("9;4;1") || trimmed.contains("\u001B]9;4;")) {
      return true
    }
    // Filter out general ANSI escape sequences (e.g. [1;36m, [0m)
    if (trimmed.startsWith("[") && (trimmed.endsWith("m") || trimmed.endsWith("K") || trimmed.endsWith("H") || trimmed.endsWith("J"))) {
      return true
    }
    // No pattern matched, so the line is kept.
    return false
  }
}
