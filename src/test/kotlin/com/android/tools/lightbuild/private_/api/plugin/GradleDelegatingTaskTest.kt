package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.LumeText
import com.android.tools.lightbuild.internal.api.TaskExecutionContext
import com.android.tools.lightbuild.private_.api.DependencyDef
import com.android.tools.lightbuild.private_.api.DependencyRef
import com.android.tools.lightbuild.private_.api.GradleExportHelper
import com.android.tools.lightbuild.private_.api.LockCompileFlag
import com.android.tools.lightbuild.private_.api.ModuleLock
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.core.model.DefaultProject

@Suppress("DEPRECATION")
class GradleDelegatingTaskTest {
  /**
   * A fresh temporary directory per test serves as the root project's folder, so files and scripts
   * never leak between tests.
   */
  @TempDir lateinit var dir: File
  /**
   * Both println and printerrln append here, so assertions see standard and error output in the
   * order they were emitted.
   */
  private val printed = mutableListOf<String>()
  /**
   * Only the status text is kept; the percentage argument is dropped, so progress assertions
   * compare status strings alone.
   */
  private val progress = mutableListOf<String?>()
  private val context = object : TaskExecutionContext {
    override fun println(message: Any?) { printed += message.toString() }
    override fun printerrln(message: String) { printed += message }
    override fun onProgress(percentage: Int?, status: String?) { progress += status }
  }

  /**
   * Captures the exit code handed to onComplete, which lets a test prove onComplete ran even when
   * run then throws.
   */
  class Recording : GradleDelegatingTask() {
    var completedWith: Int? = null
    override fun onComplete(exitCode: Int) { completedWith = exitCode }
  }

  /** Registers [type] as task "work" on module `app` of a root project, delegating to [gradlew]. */
  private fun <T : GradleDelegatingTask> task(type: Class<T>, gradlew: String = File("stubs/gradlew").absolutePath, configure: T.() -> Unit = {}): T {
    // The root has no parent and an empty targetPath; `app` is its child at dir/app, so the Gradle
    // path of a task becomes ":app:<task>".
    val root = DefaultProject(null, "root", dir, targetPath = "")
    val app = DefaultProject(root, "app", File(dir, "app"))
    // The first test expects this directory as the task's working directory, so it is created
    // before any task is registered.
    File(dir, ".lightbuild/gradle").mkdirs()
    // configureDelegation runs before the caller's block, so a block can still change what it set,
    // such as gradleArgs; the recording context is attached after registration.
    @Suppress("UNCHECKED_CAST")
    return (app.tasks.register("work", type) { configureDelegation(app, "assemble", gradlew); configure() } as T)
      .also { it.executionContext = context }
  }

  /**
   * Every call rewrites the same fake-gradlew file with a sh shebang and the trimmed body, so only
   * the last script written in a test is live.
   */
  private fun script(body: String) = File(dir, "fake-gradlew").apply { writeText("#!/bin/sh\n" + body.trimIndent() + "\n") }.absolutePath

  @Test
  fun `a configured task runs the wrapper and shows the task as progress`() {
    val task = task(Recording::class.java)
    // The Gradle path joins module name and Gradle task, here "app" and "assemble" giving
    // ":app:assemble", and the task must run after ":exportToGradle".
    assertEquals(":app:assemble", task.gradleTaskPath)
    assertEquals(setOf(":exportToGradle"), task.dependsOn)
    assertEquals(File(dir, ".lightbuild/gradle"), task.workingDir)
    task.run()
    assertEquals(0, task.completedWith)
    // A clean run reports exactly one progress status naming the Gradle task and prints nothing.
    assertEquals(listOf("Executing :app:assemble"), progress)
    assertEquals(emptyList<String>(), printed)

    // Each option of gradleArgs reaches Gradle as an argument of its own.
    val options = task(Recording::class.java, script("""[ "$1|$2|$3" = "--console=plain|--offline|:app:assemble" ] || exit 4""")) { gradleArgs += " --offline" }
    // The script exits 4 unless its first three arguments are exactly "--console=plain",
    // "--offline" and ":app:assemble", so exit code 0 shows that " --offline" became its own
    // argument, placed before the task path.
    options.run()
    assertEquals(0, options.completedWith)
  }

  @Test
  fun `a failing build prints each diagnostic once and a failure block, then throws after onComplete`() {
    val src = File(dir, "app/src/A.kt")
    val task = task(Recording::class.java, script("""
      echo "> Task :app:compileKotlin FAILED"
      echo "e: file://$src:3:5 Unresolved reference 'x'."
      echo "e: file://$src:3:9 Unresolved reference 'x'."
      echo ""
      echo "FAILURE: Build failed with an exception."
      echo "* What went wrong:"
      echo "Could not resolve all files for configuration ':app:compileClasspath'."
      echo "BUILD FAILED in 2s"
      exit 3
    """))
    // The exception comes only after onComplete has received 3, as the next assertions check.
    val error = assertThrows(RuntimeException::class.java) { task.run() }
    assertEquals("Gradle task :app:assemble failed with exit code 3", error.message)
    assertEquals(3, task.completedWith)
    assertEquals(
      listOf(
        "> Task :app:compileKotlin FAILED",
        "$src:3:5: Error: Unresolved reference 'x'.",
        "",
        "Could not resolve all files for configuration ':app:compileClasspath'.",
      ),
      printed,
    )
  }

  @Test
  fun `the artifact task copies the newest matching file and the test task merges reports`() {
    val libs = File(dir, "libs").apply { mkdirs() }
    // Modification times of 1,000,000, 2,000,000 and 3,000,000 ms make newest.txt the newest file
    // overall. It is not picked, and nested/new.jar wins, so the search looks into subfolders and
    // only files matching the jar target count.
    File(libs, "old.jar").apply { writeText("old"); setLastModified(1_000_000) }
    File(libs, "nested/new.jar").apply { parentFile.mkdirs(); writeText("new"); setLastModified(2_000_000) }
    File(libs, "newest.txt").apply { writeText("text"); setLastModified(3_000_000) }
    val target = File(dir, "out/app.jar")
    // The folder out/ does not exist before this run, so the copy creates the target's parent
    // folder itself.
    task(GradleDelegatingArtifactTask::class.java) { targetOutputFile = target; fallbackSourceDir = libs }.run()
    assertEquals("new", target.readText())

    val results = File(dir, "results").apply { mkdirs() }
    // One report has an XML prolog and a bare testsuite, one nests its suite in a testsuites
    // wrapper inside a subfolder, and other.xml lacks the TEST- prefix.
    File(results, "TEST-A.xml").writeText("""<?xml version="1.0"?><testsuite name="A"/>""")
    File(results, "sub/TEST-B.xml").apply { parentFile.mkdirs(); writeText("<testsuites><testsuite name=\"B\"/></testsuites>") }
    File(results, "other.xml").writeText("<x/>")
    val out = File(dir, "report")
    task(GradleDelegatingTestTask::class.java) { testResultsDir = results; outputDir = out }.run()
    val merged = File(out, "test-results.xml").readText()
    // Exactly one testsuites root in the merged file means the prolog and B's own wrapper were not
    // copied in, while both suites were, and other.xml was left out.
    assertEquals(1, Regex("<testsuites>").findAll(merged).count())
    assertTrue("<testsuite name=\"A\"/>" in merged && "<testsuite name=\"B\"/>" in merged && "<x/>" !in merged, merged)
    // Merged TEST- files are deleted, while files that were not merged stay in place.
    assertFalse(File(results, "TEST-A.xml").exists())
    assertTrue(File(results, "other.xml").exists())

    // A results folder that does not exist makes run throw rather than write an empty report.
    val empty = task(GradleDelegatingTestTask::class.java) { testResultsDir = File(dir, "none"); outputDir = out }
    assertThrows(RuntimeException::class.java) { empty.run() }
  }

  @Test
  fun `the output filter drops noise and escapes, hides internal stack traces and repeats`() {
    val lines = mutableListOf<LumeText>()
    // The escape character starts the ANSI colour, bold and window-title sequences mixed into the
    // input below.
    val esc = "\u001B"
    // The whole stream is processed at once with isInteractive false, and each kept line arrives
    // through the callback as LumeText.
    GradleOutputProcessor({ lines += it }, isInteractive = false).process(
      listOf(
        "$esc[1m> Configure project :app$esc[0m",
        "<=====--------> 40% EXECUTING [2s]",
        "INFO: daemon started",
        "$esc]0;gradle$esc\\$esc[32mCompiled fine$esc[0m",
        "> Task :app:compileJava UP-TO-DATE",
        "> Task :app:compileKotlin",
        "org.xml.sax.SAXParseException: bad",
        "\tat org.xml.Parser.parse(Parser.java:1)",
        "",
        "java.lang.IllegalStateException: boom",
        "\tat com.example.Main.run(Main.kt:3)",
        "",
        "w: /src/B.kt:1:2 Deprecated",
        "w: /src/B.kt:1:2 Deprecated",
        "BUILD SUCCESSFUL in 3s",
        "5 actionable tasks: 2 executed, 3 up-to-date",
      ).joinToString("\n").byteInputStream()
    )
    // Dropped: configure, progress-bar, INFO, UP-TO-DATE task, BUILD SUCCESSFUL and
    // actionable-task summary lines. Escapes are stripped, leaving "Compiled fine". The
    // SAXParseException line and its org.xml frame vanish, but the com.example trace and both
    // blank lines stay. The repeated warning appears once as "path:1:2: Warning: message".
    assertEquals(
      listOf(
        "Compiled fine",
        "> Task :app:compileKotlin",
        "",
        "java.lang.IllegalStateException: boom",
        "\tat com.example.Main.run(Main.kt:3)",
        "",
        "/src/B.kt:1:2: Warning: Deprecated",
      ),
      lines.map { it.toString() },
    )
  }

  @Test
  fun `exported dependency lines keep a classifier after the locked version`() {
    // Main holds a Maven id with a "natives" classifier and a PUBLIC dependency; test holds only a
    // module reference.
    val lock = ModuleLock(
      sourceSets = mapOf(
        "main" to listOf(DependencyRef(id = "g:a:1.0:natives"), DependencyRef(id = "g:b:1.0", compileFlag = LockCompileFlag.PUBLIC)),
        "test" to listOf(DependencyRef(module = "//lib")),
      ),
      dependencies = listOf(DependencyDef("g:a:1.0:natives", resolvedVersion = "1.2"), DependencyDef("g:b:1.0", requestedVersion = "1.0")),
    )
    val sb = StringBuilder()
    // generateDependencies appends to the builder, one four-space-indented line per dependency,
    // grouped by source set.
    GradleExportHelper.generateDependencies(sb, lock)
    // With resolvedVersion 1.2, "g:a:1.0:natives" is written as 'g:a:1.2:natives', keeping the
    // classifier after the new version. PUBLIC maps to api, Maven lines get transitive = false,
    // and module "//lib" becomes testImplementation project(':lib').
    assertEquals(
      "    implementation('g:a:1.2:natives') { transitive = false }\n" +
        "    api('g:b:1.0') { transitive = false }\n" +
        "    testImplementation project(':lib')\n",
      sb.toString(),
    )
  }
}
