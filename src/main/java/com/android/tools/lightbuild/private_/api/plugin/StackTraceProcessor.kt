/*
 * Passes lines to emitLine in order but drops whole Java-style stack traces that mention certain
 * XML or resource classes. Lines are classified after removeEscapes and trimming, yet the raw line
 * is what gets held, buffered or emitted. A likely exception header waits in previousLine for one
 * line and joins the trace if a frame follows; flush releases anything still held at end of input.
 */
package com.android.tools.lightbuild.private_.api.plugin

import kotlin.text.Regex

/**
 * A state machine for processing stack traces.
 * Hides stack traces that contain internal system classes (like XML parser issues) while allowing
 * stack traces that might lead to user code or be helpful for debugging to remain visible.
 */
internal class StackTraceProcessor(private val emitLine: (String) -> Unit) {
    private var inStackTrace = false
    private val stackTraceBuffer = mutableListOf<String>()
    private var previousLine: String? = null

    fun reset() {
        inStackTrace = false
        stackTraceBuffer.clear()
        previousLine = null
    }

    fun processLine(rawLine: String) {
        val line = OutputSanitizer.removeEscapes(rawLine).trimStart()
        val trimmedLine = line.trim()
        // A frame needs "at " at the start and ")" at the end once trimmed, e.g. "at
        // com.x.Foo.bar(Foo.kt:12)".
        val isStackTraceLine = trimmedLine.startsWith("at ") && trimmedLine.contains("(") && trimmedLine.endsWith(")")
        val isCausedBy = trimmedLine.startsWith("Caused by: ")
        val isMoreLine = trimmedLine.matches(Regex("""\.\.\. \d+ more"""))

        val potentialClassName = trimmedLine.substringBefore(":").substringBefore(";").trim()
        // "java.lang.IllegalStateException: boom" qualifies because its prefix has a dot and no
        // space; "Build Error: x" fails because its prefix contains a space.
        val isExceptionClassLine = (trimmedLine.contains("Exception") || trimmedLine.contains("Error")) && 
            (trimmedLine.contains(":") || trimmedLine.contains(";") || trimmedLine.endsWith("Exception") || trimmedLine.endsWith("Error")) &&
            !potentialClassName.contains(" ") &&
            potentialClassName.contains(".")


        if (!inStackTrace) {
            if (isStackTraceLine) {
                inStackTrace = true
                // The held header becomes the first buffered line, so it is hidden or shown
                // together with its frames.
                if (previousLine != null) {
                    stackTraceBuffer.add(previousLine!!)
                    previousLine = null
                }
                stackTraceBuffer.add(rawLine)
            } else if (isExceptionClassLine && !isDiagnosticLine(trimmedLine)) {
                // Potential stack trace start, hold it until we know for sure
                if (previousLine != null) {
                    // Only one header is held; a second in a row releases the first unchanged.
                    emitLine(previousLine!!)
                }
                previousLine = rawLine
            } else {
                if (previousLine != null) {
                    emitLine(previousLine!!)
                    previousLine = null
                }
                emitLine(rawLine)
            }
        } else {
            // Inside a trace any non-empty line is kept, so multi-line messages stay with their
            // trace; only an empty line, a "> Task" line or a diagnostic line ends it.
            if (isStackTraceLine || isCausedBy || isMoreLine ||
                !trimmedLine.isEmpty() && !trimmedLine.startsWith("> Task") && !isDiagnosticLine(trimmedLine)
            ) {
                stackTraceBuffer.add(rawLine)
            } else {
                flushStackTraceBuffer()
                inStackTrace = false
                if (isExceptionClassLine && !isDiagnosticLine(trimmedLine)) {
                    previousLine = rawLine
                } else {
                    emitLine(rawLine)
                }
            }
        }
    }

    fun flush() {
        if (previousLine != null) {
            emitLine(previousLine!!)
            previousLine = null
        }
        if (inStackTrace) {
            flushStackTraceBuffer()
        }
    }

    private fun flushStackTraceBuffer() {
        if (stackTraceBuffer.isEmpty()) return

        val fullStackTrace = stackTraceBuffer.joinToString("\n")

        // A match anywhere, including a Caused by line, hides every buffered line, header
        // included.
        if (!shouldHideStackTrace(fullStackTrace)) {
            stackTraceBuffer.forEach { emitLine(it) }
        }
        stackTraceBuffer.clear()
    }

    private fun shouldHideStackTrace(fullStackTrace: String): Boolean {
        return fullStackTrace.contains("org.xml.sax.SAXParseException") ||
                fullStackTrace.contains("com.android.build.gradle.tasks.MergeResources") ||
                fullStackTrace.contains("com.android.ide.common.resources.") // Catches all of (ValueResourceNameValidator, ResourceNameValidator, etc)
    }

    /**
     * Lines starting with e:, w:, i:, v:, ERROR: or WARNING: never open or extend a trace.
     */
    private fun isDiagnosticLine(line: String): Boolean {
        val trimmed = line.trimStart()
        return trimmed.startsWith("e: ") ||
               trimmed.startsWith("w: ") ||
               trimmed.startsWith("i: ") ||
               trimmed.startsWith("v: ") ||
               trimmed.startsWith("ERROR:") ||
               trimmed.startsWith("WARNING:")
    }
}
