/*
 * Regexes used to clean and classify Gradle output lines. For example, TASK_HEADER_REGEX turns ">
 * Task :app:build UP-TO-DATE" into group 1 ":app:build" and group 2 " UP-TO-DATE".
 */
package com.android.tools.lightbuild.private_.api.plugin

/** Regexes for recognizing lines of Gradle output. */
internal object OutputMatchers {
  val TASK_FAILED_EXC_REGEX = Regex("""\d+: Task failed with an exception\.\s*""")
  val ACTIONABLE_TASK_REGEX = Regex("""\d+ actionable task.*""")
  val PROGRESS_BARS_REGEX = Regex("""<[=\-]*>\s*\d+%.*""")
  val ANSI_ESCAPE_REGEX = Regex("""\u001B\[[0-?]*[ -/]*[@-~]""")
  val OSC_ESCAPE_REGEX = Regex("""\u001B][^\u0007\u001B]*(?:\u0007|\u001B\\)""")
  val ERROR_KEYWORD_REGEX = Regex("""\b(ERROR|FAILED|Exception|Failure)\b""")
  val TASK_HEADER_REGEX = Regex("""^(?:>\s*)?Task\s+(\S+)(.*)$""")
  val LOG_LINE_REGEX = Regex("""\[?(?:TRACE|DEBUG|INFO)]?(?::|\s).*""")
}
