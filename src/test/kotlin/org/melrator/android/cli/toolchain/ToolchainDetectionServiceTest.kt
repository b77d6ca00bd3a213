/*
 * Tests that ToolchainDetectionService returns the absolute path of an executable bin/java, trying
 * JAVA_HOME first and the java.home property second, and that it throws IllegalStateException when
 * neither holds one. Each test builds fake JDK folders inside a JUnit temp directory and passes
 * the service a stubbed Environment, so no real variables or system properties are read.
 */
package org.melrator.android.cli.toolchain

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.android.cli.environment.Environment

class ToolchainDetectionServiceTest {
  @TempDir lateinit var dir: File

  /**
   * Makes a folder holding an empty bin/java file; executable = false clears its execute bit, so
   * the file exists but cannot run.
   */
  private fun jdk(name: String, executable: Boolean = true) = File(dir, name).also {
    File(it, "bin/java").apply { parentFile.mkdirs(); writeText("") }.setExecutable(executable)
  }

  /**
   * The stub answers only JAVA_HOME and java.home; every other name reads as null.
   */
  private fun service(javaHome: String?, javaHomeProperty: String?) = ToolchainDetectionService(object : Environment() {
    override fun get(name: String) = if (name == "JAVA_HOME") javaHome else null
    override fun getProperty(name: String) = if (name == "java.home") javaHomeProperty else null
  })

  @Test
  fun `finds java in JAVA_HOME before the running JVM's home`() {
    val fromEnv = jdk("env")
    val running = jdk("running")
    assertEquals(File(fromEnv, "bin/java").absolutePath, service(fromEnv.path, running.path).findInstalledToolchain())
    // An empty JAVA_HOME, or one without java, falls through to java.home
    assertEquals(File(running, "bin/java").absolutePath, service("", running.path).findInstalledToolchain())
    // dir itself has no bin/java (the fake JDKs are its subfolders), so this JAVA_HOME is set but
    // lacks java.
    assertEquals(File(running, "bin/java").absolutePath, service(dir.path, running.path).findInstalledToolchain())
  }

  @Test
  fun `a java that cannot run is no toolchain`() {
    val broken = jdk("broken", executable = false)
    // java.home is null here, so the non-executable JAVA_HOME is the only candidate and detection
    // must fail.
    val error = assertThrows(IllegalStateException::class.java) { service(broken.path, null).findInstalledToolchain() }
    assertEquals(
      "Could not find a valid Java toolchain installation. " +
        "Please ensure that the JAVA_HOME environment variable is set to a valid JDK installation.",
      error.message,
    )
  }
}
