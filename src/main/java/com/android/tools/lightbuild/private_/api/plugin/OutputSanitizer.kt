package com.android.tools.lightbuild.private_.api.plugin

/** Removes ANSI and OSC escape sequences from output lines. */
internal object OutputSanitizer {
  fun removeEscapes(line: String): String {
    return line
        .replace(OutputMatchers.ANSI_ESCAPE_REGEX, "")
        .replace(OutputMatchers.OSC_ESCAPE_REGEX, "")
  }
}
