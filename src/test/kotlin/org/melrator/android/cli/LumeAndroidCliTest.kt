package org.melrator.android.cli

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.android.cli.config.LumeConfig
import org.melrator.android.cli.config.YamlParser
import org.melrator.android.cli.context.GradleContext
import org.melrator.android.cli.context.LumeContext
import org.melrator.android.cli.distribution.LumeDistributionDownloader
import org.melrator.android.cli.utils.isLightbuildProjectDirectory

class LumeAndroidCliTest {
  @TempDir lateinit var dir: File

  /**
   * A path relative to the test's working folder, copied into each distribution as its daemon.
   */
  private val standIn = File("stubs/lightbuild-daemon")

  /** Installs [daemon] as the distribution at [distribution] when asked, recording the versions. */
  private class Installer(val distribution: () -> File, val daemon: File) : LumeDistributionDownloader {
    val versions = mutableListOf<String>()
    override fun download(version: String): Boolean {
      versions += version
      daemon.copyTo(File(distribution(), "lightbuild-daemon")).setExecutable(true)
      return true
    }
  }

  /**
   * The default file sets lightbuild.version "1.2" and build.java.version 17.
   */
  private fun project(text: String = "lightbuild:\n  version: \"1.2\"\nbuild:\n  java:\n    version: 17\n") =
    File(dir, "proj").apply { mkdirs(); File(this, "project.lightbuild.yaml").writeText(text) }

  /** The arguments the stand-in daemon printed. */
  private fun args(lines: List<String>) = lines.filter { it.startsWith("arg: ") }.map { it.removePrefix("arg: ") }

  @Test
  fun `build downloads a missing distribution and runs the daemon with the targets`() {
    val project = project()
    val sdk = File(dir, "sdk")
    // lateinit lets the installer's lambda refer to the CLI before it is constructed.
    lateinit var cli: LumeAndroidCli
    val installer = Installer({ cli.config.distributionPath }, standIn)
    cli = LumeAndroidCli(project, sdk, installer)
    val lines = mutableListOf<String>()
    cli.executor.build(listOf("app:jar", "lib")) { lines += it }

    assertEquals(listOf("1.2"), installer.versions)
    // Distributions live under the given sdk folder, one subfolder per version, here sdk/1.2.
    assertEquals(File(sdk, "1.2"), cli.config.distributionPath)
    // The project path comes first, then the default caller id, the command and the targets in
    // given order.
    assertEquals(listOf(project.absolutePath, "--caller_id=android-cli", "build", "app:jar", "lib"), args(lines))
    // The daemon runs with the project's canonical path as its working folder.
    assertTrue("cwd: ${project.canonicalPath}" in lines, lines.toString())

    // Installed once: the next run goes straight to the daemon
    cli.passthroughExecutor.execute(listOf("--version")) { lines += it }
    // The passthrough call found the daemon in place, so no second download happened.
    assertEquals(1, installer.versions.size)
    assertEquals("1.2", cli.executor.getVersion())
  }

  @Test
  fun `options precede the command in a fixed order`() {
    val root = project()
    // Home holds default-logging.properties, used while no logging file sits beside the
    // distribution.
    val home = File(dir, "home").apply { mkdirs() }
    val defaultLogging = File(home, "default-logging.properties").apply { writeText("") }
    val distribution = File(dir, "dists/1.2")
    // Installed once up front; later installers are never asked to download because the daemon
    // already exists.
    Installer({ distribution }, standIn).download("1.2")
    val context = LumeContext(
      LumeConfig(root, "1.2"), home, distribution,
      GradleContext(File("/g/dist"), File("/g/home"), listOf(File("/r1"), File("/r2")), true),
      androidRoot = File("/prefs"),
    )
    val lines = mutableListOf<String>()
    LumeExecutorImpl(context, Installer({ distribution }, standIn), CallerId.IDE, plainOutput = true)
      .test(listOf("app:hostTest"), debug = true) { lines += it }
    // With debug set, --debug-jvm precedes the caller id, the logging file, --plain and the Gradle
    // flags. Offline repositories are joined with commas, and the command and targets come last.
    assertEquals(
      listOf(
        root.absolutePath, "--debug-jvm", "--caller_id=ide", "--logging-properties=${defaultLogging.absolutePath}",
        "--plain", "--gradle-distribution=/g/dist", "--gradle-user-home=/g/home", "--offline-repos=/r1,/r2",
        "--gradle-kotlin-in-process-strategy", "test", "app:hostTest",
      ),
      args(lines),
    )
    // The context's Android root reaches the daemon as ANDROID_PREFS_ROOT.
    assertTrue("ANDROID_PREFS_ROOT: /prefs" in lines)

    // A logging.properties beside the distribution wins; no Gradle context, no Gradle flags;
    // query's --output comes last
    val custom = File(dir, "dists/logging.properties").apply { writeText("") }
    lines.clear()
    LumeExecutorImpl(context.copy(gradleContext = null), Installer({ distribution }, standIn))
      .query(listOf("app"), output = "json") { lines += it }
    // logging.properties in dists/, the distribution's parent folder, replaces the default file.
    // With no Gradle context no Gradle flags appear, and --output follows the targets.
    assertEquals(
      listOf(root.absolutePath, "--caller_id=android-cli", "--logging-properties=${custom.absolutePath}", "query", "app", "--output=json"),
      args(lines),
    )
    lines.clear()
    LumeExecutorImpl(context, Installer({ distribution }, standIn)).generateLockFiles { lines += it }
    // Lock generation first prints a notice, then runs the daemon with "resolve" as its last
    // argument.
    assertEquals("Running offline dependency lock generator...", lines.first())
    assertEquals("resolve", args(lines).last())
  }

  @Test
  fun `failures of the daemon, the download and the project file are errors`() {
    val project = project()
    val sdk = File(dir, "sdk")
    // The script prints a line and exits 3, and it is installed as the daemon.
    val failing = File(dir, "failing").apply { writeText("#!/bin/sh\necho broken\nexit 3\n") }
    lateinit var cli: LumeAndroidCli
    cli = LumeAndroidCli(project, sdk, Installer({ cli.config.distributionPath }, failing))
    // A non-zero exit code from the daemon becomes a RuntimeException naming that code.
    val error = assertThrows(RuntimeException::class.java) { cli.executor.build(listOf("app")) { } }
    assertEquals("Lightbuild build failed with exit code 3", error.message)

    // A download that fails stops before any process starts
    val refused = object : LumeDistributionDownloader {
      override fun download(version: String) = false
    }
    // A fresh sdk folder forces a download, which this downloader refuses.
    val noDownload = LumeAndroidCli(project, File(dir, "other"), refused)
    assertEquals("Failed to download Lightbuild distribution.",
      assertThrows(RuntimeException::class.java) { noDownload.executor.clean(listOf("app")) { } }.message)

    // A distribution without an executable daemon
    File(sdk, "1.2/lightbuild-daemon").setExecutable(false)
    // The binary exists but is not executable, and that alone is reported as an error.
    assertTrue(assertThrows(RuntimeException::class.java) { cli.executor.build(emptyList()) { } }
      .message!!.startsWith("Could not find a valid lightbuild-daemon binary"))

    val empty = File(dir, "empty").apply { mkdirs() }
    // A folder without project.lightbuild.yaml is refused, and the message quotes its absolute
    // path.
    val missing = assertThrows(IllegalStateException::class.java) { LumeAndroidCli(empty, null, refused).executor }
    assertEquals("The project.lightbuild.yaml file was not found in '${empty.absolutePath}'.", missing.message)

    // An unquoted version still parses, but the missing build.java.version is reported.
    val noJava = project("lightbuild:\n  version: 1.2\n")
    assertEquals("The build.java.version is missing in project.lightbuild.yaml",
      assertThrows(IllegalStateException::class.java) { LumeAndroidCli(noJava, null, refused).config }.message)
    // A missing lightbuild.version is reported by name.
    val noVersion = project("build:\n  java:\n    version: 17\n")
    assertEquals("The lightbuild.version is missing in project.lightbuild.yaml",
      assertThrows(IllegalStateException::class.java) { LumeAndroidCli(noVersion, null, refused).config }.message)
  }

  @Test
  fun `project files are found from a relative directory and keep yes-no-on-off as text`() {
    // A relative one-segment directory, as a user types it
    val relative = File("cli-test-${System.nanoTime()}")
    // The nanoTime suffix keeps the folder name unique; it is created under the process's working
    // folder, so finally removes it.
    try {
      File(relative, "project.lightbuild.yaml").apply { parentFile.mkdirs(); writeText("a: 1\n") }
      assertTrue(relative.isLightbuildProjectDirectory())
    } finally {
      relative.deleteRecursively()
    }

    // on, off, yes and no stay text, while true, 3, 1.5 and ~ become Boolean, Int, Double and
    // null.
    val file = File(dir, "flags.yaml").apply { writeText("a: off\nb: on\nc: yes\nd: no\ne: true\nf: 3\ng: 1.5\nh: ~\n") }
    assertEquals(
      mapOf("a" to "off", "b" to "on", "c" to "yes", "d" to "no", "e" to true, "f" to 3, "g" to 1.5, "h" to null),
      YamlParser.parseGeneric(file),
    )
  }
}
