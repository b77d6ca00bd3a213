/*
 * Checks that LumeDependencyResolver builds classpaths from an existing resolved.deps rather than
 * from the requested coordinates. Each test first locks twoModuleProject through generateLocks,
 * using its own lock-cache folder. It then creates a resolver over the same local repository with
 * a different cache folder. The lock step and the resolver report into one shared reporter, so an
 * error from either shows up in its list.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.core.dependencies.model.MavenRepository

class LumeDependencyResolverTest {
  @TempDir lateinit var dir: File
  /**
   * A new test-class instance, and with it a new reporter, is made for each test.
   */
  private val reporter = DefaultProblemReporter()

  /** Locks the two-module project, then returns the app module; builds read a fresh cache. */
  private fun lockedApp(): File {
    val project = twoModuleProject(dir)
    val args = arrayOf(project.path, "--cache", File(dir, "lock-cache").path)
    assertEquals(0, LockGeneratorMain.generateLocks(args, null, reporter, LockGeneratorMain.loadDependencyExtractors(project, reporter)))
    return File(project, "app")
  }

  /**
   * There is one repository, named local, whose URL is the file: URI of the repo folder.
   */
  private fun repos() = listOf(MavenRepository("local", File(dir, "repo").toURI().toString()))

  /**
   * The names are sorted so the assertions do not depend on the order of the files.
   */
  private fun names(files: List<File>) = files.map { it.name }.sorted()

  @Test
  fun `builds the classpath of a source set from the lock`() {
    val app = lockedApp()
    val cache = File(dir, "cache")
    val resolver = LumeDependencyResolver.create(repos(), cache, projectDir = app, reporter = reporter)
    // The lock, not a resolution of the request, decides: lib's export comes along.
    val result = resolver.resolve(listOf("com.example:mavlib:1.0"), "main", isRuntime = false)
    // Only mavlib was requested, yet the classpath also holds other-1.5.jar from lib and
    // transitive-2.0.jar; every file lies under the resolver's cache, and nothing is unresolved.
    assertEquals(listOf("mavlib-1.0.jar", "other-1.5.jar", "transitive-2.0.jar"), names(result.files))
    assertTrue(result.files.all { it.startsWith(cache) }, result.files.toString())
    assertEquals(emptyList<String>(), result.unresolved)

    val lockFile = File(app, "resolved.deps")
    // The static resolveLockfile yields the same main file names as the resolver instance.
    assertEquals(names(result.files), names(LumeDependencyResolver.resolveLockfile(lockFile, repos(), reporter, cache).getValue("main").files))
    val pomPath = "com/example/mavlib/1.0/mavlib-1.0.pom"
    // A repository-relative path from the lock maps to that same path under the cache folder.
    assertEquals(File(cache, pomPath), LumeDependencyResolver.resolveLockfileRelativePath(lockFile, pomPath, repos(), reporter, cache))
    assertTrue(reporter.errors.isEmpty(), reporter.errors.toString())
  }

  @Test
  fun `hydrate fetches every locked artifact and checks its checksum`() {
    val app = lockedApp()
    // The jar is overwritten after locking, so its content no longer matches the sha256 recorded
    // in the lock.
    File(dir, "repo/com/example/transitive/2.0/transitive-2.0.jar").writeText("tampered")
    val cache = File(dir, "cache")
    LumeDependencyResolver.create(repos(), cache, projectDir = app, reporter = reporter).hydrate()
    val cached = cache.walk().filter { it.isFile }.map { it.name }.toSortedSet()
    // After hydrate, the tampered jar is missing from the cache while its POM is present, and
    // exactly one checksum-mismatch error names the coordinate.
    assertEquals(sortedSetOf("mavlib-1.0.jar", "mavlib-1.0.pom", "other-1.5.jar", "other-1.5.pom", "transitive-2.0.pom"), cached)
    assertTrue(reporter.errors.single().startsWith("Downloaded checksum mismatch for com.example:transitive:2.0"), reporter.errors.toString())
  }

  @Test
  fun `runtime classpath leaves out entries whose runtime flag is off, and cache paths stay in the cache`() {
    val app = lockedApp()
    val lockFile = File(app, "resolved.deps")
    val lock = YamlParser.parseLockfile(lockFile)!!
    // other:1.5 is switched to runtime OFF in main only; the dependency definitions stay
    // unchanged.
    val main = lock.sourceSets.getValue("main").map { if (it.id == "com.example:other:1.5") it.copy(runtimeFlag = LockRuntimeFlag.OFF) else it }
    // Prefixing ../ to every cachePath makes each artifact path climb out of the cache folder.
    val escaping = lock.dependencies.map { d -> d.copy(artifacts = d.artifacts.mapValues { (_, a) -> a.copy(cachePath = "../" + a.cachePath) }) }
    lockFile.writeText(ModuleLock(mapOf("main" to main), lock.dependencies).serialize())
    val resolver = LumeDependencyResolver.create(repos(), File(dir, "cache"), projectDir = app, reporter = reporter)
    // The request x:y:1 plays no part, because the lock decides. The runtime classpath drops
    // other-1.5.jar, while the compile classpath keeps all three jars.
    assertEquals(listOf("mavlib-1.0.jar", "transitive-2.0.jar"), names(resolver.resolve(listOf("x:y:1"), "main", isRuntime = true).files))
    assertEquals(3, resolver.resolve(listOf("x:y:1"), "main", isRuntime = false).files.size)

    lockFile.writeText(ModuleLock(mapOf("main" to main), escaping).serialize())
    val result = LumeDependencyResolver.resolveLockfile(lockFile, repos(), reporter, File(dir, "cache2"))
    assertEquals(3, result.getValue("main").unresolved.size)
    // With the escaping paths, all three entries come back unresolved, and every reported error
    // says the path points outside the cache directory.
    assertTrue(reporter.errors.all { "points outside the cache directory" in it } && reporter.errors.isNotEmpty())
  }
}
