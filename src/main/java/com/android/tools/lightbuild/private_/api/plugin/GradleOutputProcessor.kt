package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.LumeColor
import com.android.tools.lightbuild.internal.api.LumeText
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.toLumeText
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

internal class GradleOutputProcessor(
    private val printLine: (LumeText) -> Unit,
    private val isInteractive: Boolean = true,
    private val isVerbose: Boolean = false,
    private val onProgress: ((percentage: Int?, message: String) -> Unit)? = null,
) {
  private var inFailureBlock = false
  private var printedAnything = false
  private var pendingBlankLine = false
  private val emittedCompilerErrors = mutableSetOf<String>()
  private val stackTraceProcessor = StackTraceProcessor(::processLineInternal)

  fun process(inputStream: InputStream) {
    if (isVerbose) {
      BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
        // In verbose mode, print raw output blindly
        reader.lineSequence().forEach { line -> printLine(line.toLumeText()) }
      }
      return
    }

    inFailureBlock = false
    printedAnything = false
    pendingBlankLine = false
    emittedCompilerErrors.clear()
    stackTraceProcessor.reset()

    BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
      reader.lineSequence().forEach { line -> processLine(line) }
      flushRemaining()
    }
  }

  fun flushRemaining() {
    stackTraceProcessor.flush()
  }

  /** Process a single line of output. */
  fun processLine(line: String) {
    if (isVerbose) {
      printLine(line.toLumeText())
      return
    }

    stackTraceProcessor.processLine(line)
  }

  private fun processLineInternal(line: String) {
    val unescapedLine = OutputSanitizer.removeEscapes(line)
    val plainLine = unescapedLine.trimStart()
    val plainTrimmed = plainLine.trim()

    // TeamCity log directives are printed flush against the left margin.
    // Check the stripped line because Gradle can indent the directive.
    if (plainLine.startsWith("##teamcity")) {
      printLine(plainLine.toLumeText())
      return
    }

    // Check for failure block markers on the stripped line so indented Gradle banners
    // are detected like the top-level ones.
    if (GradleMessageFilters.isFailureBlockStart(plainLine)) {
      inFailureBlock = true
    }
    if (inFailureBlock) {
      if (GradleMessageFilters.isFailureBlockEnd(plainLine)) {
        inFailureBlock = false
      }
    }
    if (GradleMessageFilters.shouldFilter(plainLine, plainTrimmed)) {
      return
    }

    // RED - Inside failure block
    if (inFailureBlock) {
      printColored(unescapedLine, plainTrimmed, LumeColor.RED.interactiveColor())
      return
    }

    val taskMatch = OutputMatchers.TASK_HEADER_REGEX.find(plainLine)
    if (taskMatch != null) {
      handleTaskHeader(unescapedLine, taskMatch)
      return
    }

    // Compiler diagnostics, each printed only once
    val compilerError = CompilerOutputParser.tryParseCompilerOutput(unescapedLine)
    if (compilerError != null) {
      val color =
          when (compilerError.severity) {
            Severity.ERROR -> LumeColor.RED
            Severity.WARNING -> LumeColor.YELLOW
            else -> LumeColor.GRAY
          }
      if (!emittedCompilerErrors.add(compilerError.deduplicationKey)) return

      printColored(
          compilerError.formattedMessage,
          compilerError.formattedMessage,
          color.interactiveColor(),
      )
      return
    }

    // RED - Lines containing error keywords
    if (OutputMatchers.ERROR_KEYWORD_REGEX.containsMatchIn(plainLine)) {
      printColored(unescapedLine, plainTrimmed, LumeColor.RED.interactiveColor())
    } else {
      printColored(unescapedLine, plainTrimmed, LumeColor.GRAY.interactiveColor())
    }
  }

  private fun handleTaskHeader(unescapedLine: String, taskMatch: MatchResult) {
    val taskName = taskMatch.groupValues[1]
    val status = taskMatch.groupValues[2].trim()

    val isGradleTask = taskName.startsWith(":")

    // Gradle tasks that were executed, up to date or taken from the cache print nothing
    if (isGradleTask &&
        (status.contains("EXECUTED") ||
            status.contains("UP-TO-DATE") ||
            status.contains("FROM-CACHE"))) {
      return
    }

    // Running tasks are reported as progress; interactive mode shows only the progress
    if (isGradleTask && (status.isEmpty() || status == "EXECUTING")) {
      onProgress?.invoke(null, "Executing $taskName")
      if (isInteractive) return
    }

    if (status.endsWith("FAILED")) {
      printColored(unescapedLine, unescapedLine.trim(), LumeColor.RED.interactiveColor())
    } else if (!isGradleTask) {
      // GRAY - Headers that aren't Gradle tasks
      printColored(unescapedLine, unescapedLine.trim(), LumeColor.GRAY.interactiveColor())
    } else if (!isInteractive) {
      // Non-interactive mode prints task headers as-is, without coloring
      printLine(unescapedLine.toLumeText())
    }
  }

  private fun LumeColor.interactiveColor(): LumeColor? = if (isInteractive) this else null

  /**
   * Prints a line with an optional color. Blank lines are deferred and collapsed into one
   * before the next printed line.
   */
  private fun printColored(rawLine: String, trimmedLine: String, color: LumeColor?) {
    if (trimmedLine.isEmpty()) {
      if (printedAnything) {
        pendingBlankLine = true
      }
      return
    }

    val processed = rawLine.trimEnd()
    // No blank line before a "Task //" header
    if (pendingBlankLine && !processed.trim().startsWith("Task //")) {
      printLine("".toLumeText())
    }
    pendingBlankLine = false
    printedAnything = true

    printLine(processed.toLumeText(color))
  }
}
