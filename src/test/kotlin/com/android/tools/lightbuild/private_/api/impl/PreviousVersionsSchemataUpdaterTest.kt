/*
 * Tests the tool that copies the current schema files into a subfolder named after a version
 * listed in previous-versions.txt. runMain swaps System.out for a buffer while main runs and
 * restores it in finally, so the console comes back even if main throws. The captured output is
 * returned trimmed.
 */
package com.android.tools.lightbuild.private_.api.impl

import com.android.tools.lightbuild.internal.api.LightbuildVersion
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PreviousVersionsSchemataUpdaterTest {
  @TempDir lateinit var dir: File

  private fun runMain(vararg args: String): String {
    val out = ByteArrayOutputStream()
    val saved = System.out
    System.setOut(PrintStream(out, true))
    try {
      PreviousVersionsSchemataUpdater.main(arrayOf(*args))
    } finally {
      System.setOut(saved)
    }
    return out.toString().trim()
  }

  @Test
  fun `main snapshots the current schemas once for the newest listed version`() {
    File(dir, "previous-versions.txt").writeText("0.9\n1.0\n")
    File(dir, "lightbuild.yaml.schema.json").writeText("{\"title\": \"module\"}")

    assertEquals("Updated previous version schemata in ${dir.absolutePath}", runMain(dir.path))
    // The module schema comes from the folder; the project schema, absent there, from the class path.
    assertEquals("{\"title\": \"module\"}", File(dir, "1.0/lightbuild.yaml.schema.json").readText())
    val shipped = javaClass.classLoader.getResource("project.lightbuild.yaml.schema.json")!!.readText()
    assertEquals(shipped, File(dir, "1.0/project.lightbuild.yaml.schema.json").readText())
    // Only the newest listed version, 1.0, gets a snapshot; no folder is made for 0.9.
    assertFalse(File(dir, "0.9").exists())
    assertTrue(PreviousVersionsSchemataUpdater.isVersionIncluded(dir))
    // A second run finds the 1.0 folder present and reports that no update is needed.
    assertEquals("No previous version schemata update needed in ${dir.absolutePath}", runMain(dir.path))
  }

  @Test
  fun `versions are ordered numerically and never above the running one`() {
    File(dir, "previous-versions.txt").writeText("1.9\n1.10\nnext\n1.2\n")
    // The line next is skipped. With a running version of 1.9, update returns false and creates
    // nothing, even though 1.9 is listed.
    assertFalse(PreviousVersionsSchemataUpdater.update(dir, LightbuildVersion.tryParse("1.9")!!))
    assertTrue(PreviousVersionsSchemataUpdater.update(dir, LightbuildVersion.tryParse("1.10")!!))
    // With 1.10 running, only the 1.10 folder is created, not 1.9 or 1.2.
    assertEquals(listOf("1.10"), dir.listFiles()!!.filter { it.isDirectory }.map { it.name })
    assertFalse(PreviousVersionsSchemataUpdater.isVersionIncluded(dir, LightbuildVersion.tryParse("1.9")!!))
  }
}
