package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.Severity
import java.io.File

/**
 * Parses compiler output (from Kotlin, Java, and AAPT tools) to extract error messages and locations.
 */
object CompilerOutputParser {

  /** Represents a parsed compiler message, including its deduplication key. */
  data class CompilerMessage(
    val severity: Severity,
    val formattedMessage: String,
    val deduplicationKey: String,
  )

  /**
   * Tries to parse compiler output from a line, handling Kotlin, Java, and AAPT errors.
   *
   * @param line The raw console output line to parse.
   * @return A [CompilerMessage] object if the line is a recognized compiler message, otherwise `null`.
   */
  fun tryParseCompilerOutput(line: String): CompilerMessage? {
    /**
     * Order matters: the AAPT link pattern must run before javac, because javac also accepts
     * ".xml" paths and would otherwise claim link lines.
     */
    return parseKotlinCompilerOutput(line)
      ?: parseAaptLinkOutput(line)
      ?: parseJavacOutput(line)
      ?: parseAaptOutput(line)
  }

  /**
   * Only single lowercase letters are recognized, so the uppercase "ERROR:" and "WARNING:"
   * prefixes fall through to the AAPT parser.
   */
  private val KOTLIN_PREFIX_REGEX = """^([ewiv]):\s+(.*)""".toRegex()

  // Kotlin: "<path>:<line>:<col>: message"
  private val KOTLIN_LOCATION_REGEX = """^(?:file://)?(.*?\.kts?|.*?\.java)(?::(\d+)(?::(\d+))?)?[:\s]+\s*(.*)""".toRegex()

  // AAPT link: "<prefix>:<path>.xml:line: severity: message"
  private val AAPT_LINK_REGEX =
    """\s*.*?:([\\/]?.*?\.xml):(\d+):\s*(error|warning):\s+(.*)""".toRegex()

  // Javac: "file.java:line: error: message" or javac "file.java:line:col: error: message"
  private val JAVAC_REGEX =
    """^(?:>\s+)?(?:file://)?(.*?\.java|.*?\.xml)(?::(\d+)(?::(\d+))?)?:\s+(?i)(error|warning):\s+(.*)""".toRegex()

  // AAPT: "ERROR: /path/file.xml:line:col: message" or "WARNING: ..."
  private val AAPT_REGEX =
    """^(?:>\s+)?(ERROR|WARNING):\s+(?:file://)?(/?[a-zA-Z]:[\\/][^:]+|/[^:]+|[^:]+\.[a-zA-Z0-9]+)(?::(\d+)(?::(\d+))?)?:\s+(.*)""".toRegex()

  private fun parseKotlinCompilerOutput(line: String): CompilerMessage? {
    val prefixMatch = KOTLIN_PREFIX_REGEX.matchEntire(line) ?: return null
    val (type, rest) = prefixMatch.destructured

    // Any prefix other than "e" or "w" is reported as INFO.
    val severity =
      when (type) {
        "e" -> Severity.ERROR
        "i" -> Severity.INFO
        "w" -> Severity.WARNING
        "v" -> Severity.INFO
        else -> Severity.INFO
      }

    val locationMatch = KOTLIN_LOCATION_REGEX.matchEntire(rest)
    if (locationMatch != null) {
      val (filePath, lineStr, columnStr, message) = locationMatch.destructured
      // A path with an empty message after it falls through to the location-free form, so no
      // located problem is ever created with empty text.
      if (message.isNotEmpty()) {
        return createCompilerMessage(severity, filePath, lineStr, columnStr, message)
      }
    }

    // If no location or no message after it, create a simple message without a location
    return CompilerMessage(
      severity = severity,
      formattedMessage = DefaultProblemReporter.formatMessage(null, severity, rest),
      deduplicationKey = "${severity.name}:${rest}",
    )
  }

  private fun parseAaptLinkOutput(line: String): CompilerMessage? {
    val aaptLinkMatch = AAPT_LINK_REGEX.matchEntire(line) ?: return null

    val (filePath, lineNumStr, severityStr, message) = aaptLinkMatch.destructured
    // Anything other than "error", in any case, becomes WARNING.
    val severity = if (severityStr.equals("error", ignoreCase = true)) Severity.ERROR else Severity.WARNING

    // Link output carries no column, so the empty string makes the column default to 0.
    return createCompilerMessage(severity, filePath, lineNumStr, "", message)
  }

  private fun parseJavacOutput(line: String): CompilerMessage? {
    val javacMatch = JAVAC_REGEX.matchEntire(line) ?: return null

    val (filePath, lineNumStr, columnStr, severityStr, message) = javacMatch.destructured
    val severity = if (severityStr.equals("error", ignoreCase = true)) Severity.ERROR else Severity.WARNING

    return createCompilerMessage(severity, filePath, lineNumStr, columnStr, message)
  }

  private fun parseAaptOutput(line: String): CompilerMessage? {
    val aaptMatch = AAPT_REGEX.matchEntire(line) ?: return null

    val (severityStr, filePath, lineNumStr, columnStr, message) = aaptMatch.destructured
    val severity = if (severityStr.equals("error", ignoreCase = true)) Severity.ERROR else Severity.WARNING

    return createCompilerMessage(severity, filePath, lineNumStr, columnStr, message)
  }

  private fun createCompilerMessage(
    severity: Severity,
    filePath: String,
    lineNumStr: String,
    columnStr: String,
    message: String,
  ): CompilerMessage {
    var cleanedPath = filePath
    // Strip leading '/' from Windows-style absolute paths (e.g., /x:/foo -> x:/foo)
    if (cleanedPath.startsWith("/") && cleanedPath.drop(1).substringBefore('/').endsWith(":")) {
      cleanedPath = cleanedPath.substring(1)
    }
    val file = File(cleanedPath)
    // A missing line number becomes -1 and a missing column becomes 0.
    val lineNumber = lineNumStr.toIntOrNull() ?: -1
    val column = columnStr.toIntOrNull() ?: 0
    val location = ProblemLocation(file, lineNumber, column)
    val cleanedMessage = message.removePrefix("Resource and asset merger: ").trimStart()
    val formattedMessage = DefaultProblemReporter.formatMessage(location, severity, cleanedMessage)
    // The raw line text goes into the key, so a line missing and a line of -1 produce different
    // keys. The column is left out, so messages on the same line with the same text collapse into
    // one.
    val deduplicationKey = "${severity.name}:${cleanedPath}:${lineNumStr}:${cleanedMessage}"

    return CompilerMessage(
      severity = severity,
      formattedMessage = formattedMessage,
      deduplicationKey = deduplicationKey,
    )
  }
}
