/*
 * Runs the lock generator end to end on projects written into a temporary folder, then reads each
 * resulting resolved.deps back through YamlParser.parseLockfile. Every project is a set of YAML
 * files plus a local Maven-layout repository, so no network is involved. The generate helper loads
 * the dependency extractors for the given folder before calling generateLocks, and returns the
 * exit code together with the reporter so a test can inspect both. The tests expect exit code 0 on
 * success, and 1 both for missing arguments and for a coordinate that cannot be resolved.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.core.dependencies.util.HashUtils

class LockGeneratorMainTest {
  /**
   * JUnit fills this with a fresh folder for each test; the repository, the project and the cache
   * all live under it.
   */
  @TempDir lateinit var dir: File

  /**
   * The terminal defaults to null. Every call within one test points --cache at the same dir/cache
   * folder.
   */
  private fun generate(project: File, terminal: LumeTerminal? = null): Pair<Int, DefaultProblemReporter> {
    val reporter = DefaultProblemReporter()
    val extractors = LockGeneratorMain.loadDependencyExtractors(project, reporter)
    // The argument layout is the project folder first, then the --cache option with its value.
    val args = arrayOf(project.path, "--cache", File(dir, "cache").path)
    return LockGeneratorMain.generateLocks(args, terminal, reporter, extractors) to reporter
  }

  @Test
  fun `reports usage without arguments and locks a one-module project`() {
    val reporter = DefaultProblemReporter()
    // With no arguments, generateLocks returns 1 and reports exactly one error, the usage line.
    assertEquals(1, LockGeneratorMain.generateLocks(emptyArray(), reporter = reporter))
    assertTrue(reporter.errors.single().startsWith("Usage: LockGeneratorMain"))

    val project = File(dir, "one")
    write(project, "project.lightbuild.yaml", "project: {name: one}\nmodules: [core]")
    write(project, "core/lightbuild.yaml", "platform: jvm\ntype: library")
    // Here generateLocks gets only the arguments and relies on its defaults for the terminal,
    // reporter and extractors. A module with no dependencies yields a lock equal to an empty
    // ModuleLock.
    assertEquals(0, LockGeneratorMain.generateLocks(arrayOf(project.path, "--cache", File(dir, "cache").path)))
    assertEquals(ModuleLock(), YamlParser.parseLockfile(File(project, "core/resolved.deps")))
  }

  @Test
  fun `main locks both modules from the local repository, then finds them up to date`() {
    val project = twoModuleProject(dir)
    // A catalog dependency resolves through the root's libs.lightbuild.yaml.
    mavenArtifact(File(dir, "repo"), "com.example", "cat", "1.0")
    write(project, "libs.lightbuild.yaml", "libraries: {cat: {module: com.example:cat, version: '1.0'}}")
    write(project, "app/lightbuild.yaml", "platform: jvm\ntype: application\n" +
      "dependencies: {module: [//lib], maven: [com.example:mavlib:1.0], catalog: [cat]}")
    // main is run with --plain, and its effect is checked only through the lock files it writes.
    LockGeneratorMain.main(arrayOf(project.path, "--cache", File(dir, "cache").path, "--plain"))

    val app = YamlParser.parseLockfile(File(project, "app/resolved.deps"))!!
    // Module references carry no id, so the mapping falls back to module. other:1.5 appears
    // because lib exports it, and transitive:2.0 takes its version from the parent POM's
    // trans.version property.
    assertEquals(
      listOf("//lib", "com.example:cat:1.0", "com.example:mavlib:1.0", "com.example:other:1.5", "com.example:transitive:2.0"),
      app.sourceSets.getValue("main").map { it.id ?: it.module },
    )
    val mavlib = app.dependencies.single { it.id == "com.example:mavlib:1.0" }
    assertEquals(listOf("com.example:transitive:2.0"), mavlib.transitiveDependencies)
    val jar = File(dir, "repo/com/example/mavlib/1.0/mavlib-1.0.jar")
    // The sha256 recorded for the jar artifact must equal the hash of the jar in the local
    // repository.
    assertEquals(HashUtils.sha256(jar), mavlib.artifacts.getValue("jar").sha256)
    val lib = YamlParser.parseLockfile(File(project, "lib/resolved.deps"))!!
    // lib's single main entry keeps its compile: public as LockCompileFlag.PUBLIC.
    assertEquals(LockCompileFlag.PUBLIC, lib.sourceSets.getValue("main").single().compileFlag)

    val before = File(project, "app/resolved.deps").readText()
    val terminal = RecordingTerminal()
    // Run on the module directory: the project root is found above it.
    assertEquals(0, generate(File(project, "app"), terminal).first)
    // A run with nothing to change prints the up-to-date message through the terminal and leaves
    // the lock byte-for-byte unchanged.
    assertTrue("All resolved dependencies were already up to date." in terminal.lines, terminal.lines.toString())
    assertEquals(before, File(project, "app/resolved.deps").readText())

    // On a folder of the workspace, its modules find each other by their root-relative names, so
    // a module is locked after the module it uses.
    write(project, "project.lightbuild.yaml", "project: {name: demo}\nmodules: [app, lib, libs/a, libs/b]\nrepositories: [../repo]")
    write(project, "libs/a/lightbuild.yaml", "platform: jvm\ntype: library\ndependencies: {module: [//libs/b]}")
    write(project, "libs/b/lightbuild.yaml", "platform: jvm\ntype: library\ndependencies: {maven: [com.example:other:1.5: {compile: public}]}")
    // Running on the libs folder locks libs/a with //libs/b, plus other:1.5, which b exports
    // through compile: public.
    assertEquals(0, generate(File(project, "libs")).first)
    val a = YamlParser.parseLockfile(File(project, "libs/a/resolved.deps"))!!
    assertEquals(listOf("//libs/b", "com.example:other:1.5"), a.sourceSets.getValue("main").map { it.id ?: it.module })
  }

  @Test
  fun `an unknown coordinate or a platform without plugin fails the run`() {
    val project = twoModuleProject(dir)
    write(project, "app/lightbuild.yaml", "platform: jvm\ntype: application\ndependencies: {maven: [com.example:nosuch:9.9]}")
    val (code, reporter) = generate(project)
    // An unresolvable coordinate makes the run return 1, reports an error naming the coordinate,
    // and writes no lock for app.
    assertEquals(1, code)
    assertTrue(reporter.errors.any { "com.example:nosuch" in it }, reporter.errors.toString())
    assertFalse(File(project, "app/resolved.deps").exists())

    write(project, "app/lightbuild.yaml", "platform: wasm\ntype: application")
    val reporter2 = DefaultProblemReporter()
    // For a platform with no plugin, the module's file still gets an entry, mapped to an empty
    // extractor list, and exactly one error names both the platform and the type.
    assertEquals(emptyList<Any>(), LockGeneratorMain.loadDependencyExtractors(project, reporter2).getValue(File(project, "app/lightbuild.yaml")))
    assertEquals(listOf("Module `app`: cannot find plugin for platform: `wasm` and type `application`"), reporter2.errors)
  }
}
