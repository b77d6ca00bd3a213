/*
 * Tests LockfileUpdater's two modes on the modules of twoModuleProject. OVERWRITE resolves the
 * dependencies and writes resolved.deps. VERIFY compares without writing, and returns ERROR with
 * one reported message when the lock is missing, stale, or has lost dependencies. update builds a
 * fresh resolution context for one module, looks up that module's extractors, and calls
 * updateLockfile with schema validation on. upToDate only parses the module file and asks
 * isLockfileUpToDate, with no context or cache; in the second test, lib is always updated before
 * app, which uses it.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.private_.api.LockfileUpdater.UpdateMode
import com.android.tools.lightbuild.private_.api.LockfileUpdater.UpdateResult
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LockfileUpdaterTest {
  @TempDir lateinit var dir: File

  /**
   * The cache lives under the temporary folder. The !! fails the test if no extractors were loaded
   * for this module's lightbuild.yaml.
   */
  private fun update(module: File, mode: UpdateMode, reporter: DefaultProblemReporter = DefaultProblemReporter()): UpdateResult {
    val context = LockfileUpdater.createResolutionContext(module, reporter, File(dir, "cache"), mode = mode)
    val extractors = LockGeneratorMain.loadDependencyExtractors(module, reporter)[File(module, "lightbuild.yaml")]!!
    return LockfileUpdater.updateLockfile(module, context, validateSchema = true, extractors = extractors)
  }

  private fun upToDate(module: File): Boolean {
    // The parsed config is ignored; only the raw map is passed to the extractors.
    val (_, raw) = YamlParser.parseModule(File(module, "lightbuild.yaml"), DefaultProblemReporter())!!
    val extractors = LockGeneratorMain.loadDependencyExtractors(module, DefaultProblemReporter())[File(module, "lightbuild.yaml")]!!
    return LockfileUpdater.isLockfileUpToDate(module, YamlParser.extractAllDependencies(raw, extractors))
  }

  @Test
  fun `overwrite writes the lock, verify checks it without writing`() {
    val project = twoModuleProject(dir)
    val lib = File(project, "lib")
    val lock = File(lib, "resolved.deps")

    val missing = DefaultProblemReporter()
    // VERIFY on a module with no lock returns ERROR, reports one error, and does not create the
    // file.
    assertEquals(UpdateResult.ERROR, update(lib, UpdateMode.VERIFY, missing))
    assertTrue(missing.errors.single().startsWith("Resolved dependencies file missing"))
    assertFalse(lock.exists())
    assertFalse(upToDate(lib))

    // After OVERWRITE writes the lock, upToDate holds and VERIFY returns ALREADY_UP_TO_DATE.
    assertEquals(UpdateResult.UPDATED, update(lib, UpdateMode.OVERWRITE))
    assertTrue(upToDate(lib))
    assertEquals(UpdateResult.ALREADY_UP_TO_DATE, update(lib, UpdateMode.VERIFY))
    // This snapshot lets the test prove below that a failing VERIFY leaves the file untouched.
    val written = lock.readText()

    // Changed flags or a new dependency make the lock stale; VERIFY reports it and leaves it alone.
    write(lib, "lightbuild.yaml", "platform: jvm\ntype: library\ndependencies: {maven: [com.example:other:1.5]}")
    // Dropping compile: public alone, with the same coordinate, is enough to make the lock stale.
    assertFalse(upToDate(lib))
    // Restoring the flag but adding transitive:2.0 is stale as well.
    write(lib, "lightbuild.yaml", "platform: jvm\ntype: library\ndependencies: {maven: [com.example:other:1.5: {compile: public}, com.example:transitive:2.0]}")
    assertFalse(upToDate(lib))
    val stale = DefaultProblemReporter()
    assertEquals(UpdateResult.ERROR, update(lib, UpdateMode.VERIFY, stale))
    // A stale lock gets a different message from a missing one, and the reporter's list is the
    // failure text.
    assertTrue(stale.errors.single().startsWith("Resolved dependencies file is out of date."), stale.errors.toString())
    assertEquals(written, lock.readText())

    // Removing every dependency is reported as a removal, and OVERWRITE empties the lock.
    write(lib, "lightbuild.yaml", "platform: jvm\ntype: library")
    val removed = DefaultProblemReporter()
    // When every dependency is removed, VERIFY reports that removal rather than the generic
    // out-of-date message.
    assertEquals(UpdateResult.ERROR, update(lib, UpdateMode.VERIFY, removed))
    assertTrue(removed.errors.single().startsWith("Dependencies have been removed."), removed.errors.toString())
    assertEquals(UpdateResult.UPDATED, update(lib, UpdateMode.OVERWRITE))
    // OVERWRITE with no dependencies leaves a lock equal to an empty ModuleLock.
    assertEquals(ModuleLock(), YamlParser.parseLockfile(lock))

    // A test suite that declares a dependency of main again keeps its own flags for it.
    write(lib, "lightbuild.yaml", "platform: jvm\ntype: library\ndependencies: {maven: [com.example:other:1.5: {runtime: off}]}\n" +
      "tests: {test: {dependencies: {maven: [com.example:other:1.5]}}}")
    assertEquals(UpdateResult.UPDATED, update(lib, UpdateMode.OVERWRITE))
    // Worked case: main declares other:1.5 with runtime: off, and test declares it with no flags.
    // The test source set's entry ends up with runtimeFlag PUBLIC instead of inheriting OFF.
    assertEquals(LockRuntimeFlag.PUBLIC, YamlParser.parseLockfile(lock)!!.sourceSets.getValue("test").single().runtimeFlag)
    assertTrue(upToDate(lib))
  }

  @Test
  fun `a declared library gives way to a higher version of its platform variant`() {
    val project = twoModuleProject(dir)
    // Here 1.10 must count as higher than 1.9, which holds only when the version parts are
    // compared as numbers.
    mavenArtifact(File(dir, "repo"), "com.example", "other", "1.9")
    mavenArtifact(File(dir, "repo"), "com.example", "other-jvm", "1.10")
    write(project, "lib/lightbuild.yaml", "platform: jvm\ntype: library\ndependencies: {maven: [com.example:other-jvm:1.10: {compile: public}]}")
    write(project, "app/lightbuild.yaml", "platform: jvm\ntype: application\ndependencies: {module: [//lib], maven: [com.example:other:1.9]}")
    assertEquals(UpdateResult.UPDATED, update(File(project, "lib"), UpdateMode.OVERWRITE))
    assertEquals(UpdateResult.UPDATED, update(File(project, "app"), UpdateMode.OVERWRITE))
    val app = YamlParser.parseLockfile(File(project, "app/resolved.deps"))!!
    // app asks for other:1.9 directly, yet its main set holds only //lib and other-jvm:1.10, the
    // variant exported by lib.
    assertEquals(listOf("//lib", "com.example:other-jvm:1.10"), app.sourceSets.getValue("main").map { it.id ?: it.module })

    // The same library at a higher version upstream: app's lock keeps its own requested version.
    write(project, "lib/lightbuild.yaml", "platform: jvm\ntype: library\ndependencies: {maven: [com.example:other:1.9]}")
    write(project, "app/lightbuild.yaml", "platform: jvm\ntype: application\ndependencies: {module: [//lib], maven: [com.example:other:1.5]}")
    assertEquals(UpdateResult.UPDATED, update(File(project, "lib"), UpdateMode.OVERWRITE))
    assertEquals(UpdateResult.UPDATED, update(File(project, "app"), UpdateMode.OVERWRITE))
    // lib asks for other:1.9 and app for 1.5; app's lock has a single definition whose
    // requestedVersion stays 1.5.
    assertEquals("1.5", YamlParser.parseLockfile(File(project, "app/resolved.deps"))!!.dependencies.single().requestedVersion)
    assertTrue(upToDate(File(project, "app")))
    assertEquals(UpdateResult.ALREADY_UP_TO_DATE, update(File(project, "app"), UpdateMode.VERIFY))

    // lib's tests take a higher version than its main: app's lock still defines every version it uses.
    mavenArtifact(File(dir, "repo"), "com.example", "other", "2.0")
    // truth:1.0 pulls in other:2.0, and only through lib's test suite.
    mavenArtifact(File(dir, "repo"), "com.example", "truth", "1.0", "<dependencies><dependency><groupId>com.example</groupId>" +
      "<artifactId>other</artifactId><version>2.0</version></dependency></dependencies>")
    write(project, "lib/lightbuild.yaml", "platform: jvm\ntype: library\ndependencies: {maven: [com.example:other:1.5]}\n" +
      "tests: {test: {dependencies: {maven: [com.example:truth:1.0]}}}")
    write(project, "app/lightbuild.yaml", "platform: jvm\ntype: application\ndependencies: {module: [//lib]}")
    assertEquals(UpdateResult.UPDATED, update(File(project, "lib"), UpdateMode.OVERWRITE))
    assertEquals(UpdateResult.UPDATED, update(File(project, "app"), UpdateMode.OVERWRITE))
    val app2 = YamlParser.parseLockfile(File(project, "app/resolved.deps"))!!
    val used = app2.sourceSets.values.flatten().mapNotNull { it.id }
    // The check requires other:1.5 among the ids app uses, and a definition in app's lock for
    // every used id. The serialized lock is the failure message.
    assertTrue("com.example:other:1.5" in used && used.all { id -> app2.dependencies.any { it.id == id } }, app2.serialize())
  }
}
