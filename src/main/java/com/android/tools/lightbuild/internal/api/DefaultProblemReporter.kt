/*
 * Reports build problems once each. report works out a location, drops exact repeats through a
 * synchronized set, formats the text with formatMessage and hands it to printMessage, which
 * subclasses can override. Errors and fatal problems also set hasErrors; the errors and warnings
 * lists are rebuilt from the stored problems on each read.
 */
package com.android.tools.lightbuild.internal.api

import java.io.File
import java.util.Collections

open class DefaultProblemReporter : ProblemReporter {
    /**
     * Volatile so a flag set by one reporting thread is seen by others; only this class and its
     * subclasses can set it.
     */
    @Volatile
    override var hasErrors: Boolean = false
        protected set

    private data class ProblemKey(
        val id: String,
        val severity: Severity,
        val message: String,
        val location: ProblemLocation?
    )

    /**
     * Holds every distinct problem reported so far, and add returning false marks a duplicate.
     * Info problems are stored too but appear in neither list.
     */
    private val seenProblems = Collections.synchronizedSet(mutableSetOf<ProblemKey>())

    /**
     * The lists follow report order because mutableSetOf keeps insertion order. The same message
     * reported under another id or location appears twice.
     */
    val errors: List<String> get() = seenProblems.filter { it.severity == Severity.ERROR || it.severity == Severity.FATAL }.map { it.message }
    val warnings: List<String> get() = seenProblems.filter { it.severity == Severity.WARNING }.map { it.message }

    override fun report(
        id: String,
        severity: Severity,
        message: String,
        cause: Throwable?,
        location: ProblemLocation?,
        detail1: Any?,
        detail2: Any?
    ) {
        // This runs before the duplicate check, so a repeated error still marks the reporter as
        // failed.
        if (severity == Severity.ERROR || severity == Severity.FATAL) {
            hasErrors = true
        }

        // Without an explicit location, use the first stack frame of the cause that has a file and line
        var effectiveLocation = location
        if (effectiveLocation == null && cause != null) {
            val frame = cause.stackTrace.firstOrNull { it.fileName != null && it.lineNumber > 0 }
            if (frame != null) {
                val fileName = frame.fileName ?: "unknown"
                effectiveLocation = ProblemLocation(File(fileName), frame.lineNumber)
            }
        }

        // The key uses the derived location, so one message raised by causes with different first
        // frames counts as distinct.
        val key = ProblemKey(id, severity, message, effectiveLocation)
        if (!seenProblems.add(key)) {
            // Duplicate problem, suppress printing
            return
        }

        val msg = formatMessage(effectiveLocation, severity, message)
        printMessage(id, severity, msg, cause)
    }

    protected open fun printMessage(id: String, severity: Severity, msg: String, cause: Throwable?) {
        doPrintMessage(severity, msg, cause)
    }

    protected open fun printMessage(severity: Severity, msg: String, cause: Throwable?) {
        doPrintMessage(severity, msg, cause)
    }

    private fun doPrintMessage(severity: Severity, msg: String, cause: Throwable?) {
        when (severity) {
            Severity.INFO -> println(msg) // For info, usually standard output
            Severity.WARNING -> println(msg)
            Severity.ERROR, Severity.FATAL -> {
                System.err.println(msg)
                cause?.printStackTrace(System.err)
            }
        }
    }

    companion object {
        fun formatMessage(
            location: ProblemLocation?,
            severity: Severity,
            message: String
        ): String {
            val builder = StringBuilder()
            if (location != null) {
                builder.append(location.file.path)
                if (location.startLine > 0) {
                    builder.append(":${location.startLine}")
                    if (location.startColumn > 0) {
                        builder.append(":${location.startColumn}")
                    }
                }
                builder.append(": ")
            }

            val sevStr = when (severity) {
                Severity.INFO -> "Info"
                Severity.WARNING -> "Warning"
                Severity.ERROR -> "Error"
                Severity.FATAL -> "Fatal"
            }

            builder.append("$sevStr: ")
            return builder.append(message).toString()
        }
    }
}
