package com.android.tools.lightbuild.private_.api.plugin

/** Regexes for recognizing lines of Gradle output. */
internal object OutputMatchers {
  val TASK_FAILED_EXC_REGEX = Regex("""\d+: Task failed with an exception\.\s*""")
  val ACTIONABLE_TASK_REGEX = Regex("""\d+ actionable task.*""")
  val PROGRESS_BARS_REGEX = Regex("")
  val ANSI_ESCAPE_REGEX = Regex("")
  val OSC_ESCAPE_REGEX = Regex("")
  val ERROR_KEYWORD_REGEX = Regex("""\b(ERROR|FAILED|Exception|Failure)\b""")
  val TASK_HEADER_REGEX = Regex("")
  val LOG_LINE_REGEX = Regex("")
}
