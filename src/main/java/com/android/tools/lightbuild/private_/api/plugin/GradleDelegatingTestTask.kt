package com.android.tools.lightbuild.private_.api.plugin

import java.io.File

/**
 * Specialized [GradleDelegatingTask] for executing Gradle tests and collecting the resulting XML reports.
 */
open class GradleDelegatingTestTask : GradleDelegatingTask() {
  /**
   * The directory where Gradle's test task writes its individual XML reports.
   */
  lateinit var testResultsDir: File

  /**
   * The destination directory for the aggregated test report.
   */
  lateinit var outputDir: File

  override fun onComplete(exitCode: Int) {
    postProcessTestReports(exitCode)
  }

  /**
   * Combines all XML test reports found in [testResultsDir] into a single file in [outputDir].
   *
   * @param exitCode the exit code of the delegating Gradle task.
   */
  private fun postProcessTestReports(exitCode: Int) {
    // A missing results directory is an error only when Gradle succeeded; after a failure no
    // reports may have been written.
    if (!testResultsDir.exists()) {
      if (exitCode == 0) {
        throw RuntimeException("Test results directory not found at ${testResultsDir.absolutePath}")
      }
      return
    }

    if (!outputDir.exists()) {
      outputDir.mkdirs()
    }

    // Any earlier combined report in outputDir is overwritten.
    val resultsFile = File(outputDir, "test-results.xml")
    val sb = StringBuilder()
    sb.append("""<?xml version="1.0" encoding="UTF-8"?>""").append("\n")
    sb.append("<testsuites>\n")

    var foundReports = false
    val filesToDelete = mutableListOf<File>()
    val filesToProcess = mutableListOf<File>()
    collectFiles(filesToProcess, testResultsDir)

    filesToProcess.forEach { file ->
      foundReports = true
      try {
        val content = file.readText()
        // Strips the per-file XML declaration, since only one may appear at the top of the
        // combined document.
        val xmlDeclEnd = content.indexOf("?>")
        var body = if (xmlDeclEnd != -1) {
          content.substring(xmlDeclEnd + 2).trim()
        }
        else {
          content.trim()
        }

        // Unwraps an outer testsuites element so the merged output does not nest it inside the new
        // root.
        if (body.startsWith("<testsuites>")) {
          body = body.substring("<testsuites>".length).trim()
        }
        if (body.endsWith("</testsuites>")) {
          body = body.substring(0, body.length - "</testsuites>".length).trim()
        }

        sb.append(body).append("\n")
        // Only files that were read and merged are queued for deletion; unreadable reports stay on
        // disk.
        filesToDelete.add(file)
      }
      catch (e: Exception) {
        try {
          executionContext?.printerrln("Failed to read test report ${file.absolutePath}: ${e.message}")
        }
        catch (err: Exception) {
          println("Failed to read test report ${file.absolutePath}: ${e.message}")
        }
      }
    }

    sb.append("</testsuites>")

    // Source reports are deleted only after the combined file is written, so a write failure keeps
    // them.
    if (foundReports) {
      try {
        resultsFile.writeText(sb.toString())
        // Cleanup
        for (file in filesToDelete) {
          file.delete()
        }
      }
      catch (e: Exception) {
        try {
          executionContext?.printerrln("Failed to create combined test report: ${e.message}")
        }
        catch (err: Exception) {
          println("Failed to create combined test report: ${e.message}")
        }
        // As with missing reports, this fails the task only if Gradle reported success.
        if (exitCode == 0) {
          throw RuntimeException("Failed to create combined test report: ${e.message}", e)
        }
      }
    }
    else {
      // With no reports found, nothing is written; this is an error only if Gradle reported
      // success.
      if (exitCode == 0) {
        throw RuntimeException("No XML test reports found in ${testResultsDir.absolutePath}")
      }
    }
  }

  private fun collectFiles(filesToProcess: MutableList<File>, dir: File) {
    dir.listFiles()?.forEach {
      if (it.isDirectory) {
        collectFiles(filesToProcess, it)
      }
      else if (it.isFile && it.name.startsWith("TEST-") && it.name.endsWith(".xml")) {
        filesToProcess.add(it)
      }
    }
  }
}
