/*
 * Exercises DependencyResolver end to end against a Maven-layout repository that TestRepo writes
 * into a temp directory. It covers version selection, POM inheritance and BOM imports, Gradle
 * module metadata variants, ranges, snapshots, error reporting and AAR extraction. Each test
 * publishes POMs and archives, calls resolve, and compares the returned libraries, keyed by
 * artifact id, with the expected versions and files. ERROR messages from the listener collect in
 * one shared list, which most tests require to stay empty; the repository and resolver are built
 * lazily so they can use the @TempDir field.
 */
package org.melrator.core.dependencies

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.core.dependencies.model.ArtifactType
import org.melrator.core.dependencies.model.Dependency
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.ResolutionContext
import org.melrator.core.dependencies.model.ResolvedLibrary
import org.melrator.core.dependencies.model.TargetPlatform
import org.melrator.core.dependencies.util.HashUtils

/**
 * Group of every artifact published here; its dots become the com/ex folders that the hash checks
 * read directly.
 */
private const val G = "com.ex"

/** Resolution as LumeDependencyResolver drives it: resolveAndDownload over a `file:` repository. */
class DependencyResolverTest {
  @TempDir lateinit var dir: File
  /**
   * Lazy because JUnit sets dir only after the instance is constructed; eager construction would
   * read an uninitialized lateinit.
   */
  private val repo by lazy { TestRepo(File(dir, "repo")) }
  /**
   * Caches under dir/cache and searches only the test repository.
   */
  private val resolver by lazy { DependencyResolver(File(dir, "cache"), listOf(repo.repository)) }
  /**
   * report appends under a lock on this list, so calls from more than one thread cannot lose
   * entries; lower severities are dropped.
   */
  private val errors = mutableListOf<String>()
  private val listener = object : ResolutionListener {
    override fun report(id: String, severity: Severity, message: String, cause: Throwable?, location: ProblemLocation?, detail1: Any?, detail2: Any?) {
      if (severity == Severity.ERROR) synchronized(errors) { errors += message }
    }
    // Derived from the same list, so errors.clear() between runs also resets hasErrors.
    override val hasErrors get() = errors.isNotEmpty()
  }

  /** Resolves `g:a:v` roots; the result keyed by artifact id. */
  private fun resolve(vararg gavs: String, context: ResolutionContext = ResolutionContext.DEFAULT, by: DependencyResolver = resolver): Map<String, ResolvedLibrary> =
    runBlocking {
      by.resolveAndDownload(gavs.map { val (g, a, v) = it.split(":"); Dependency.Maven(MavenCoordinate(g, a), v) }, context, listener)
    }.associateBy { it.coordinate!!.artifactId }

  /**
   * Reduces a result to artifact id → chosen version, for comparing whole maps at once.
   */
  private fun versions(libs: Map<String, ResolvedLibrary>) = libs.mapValues { it.value.version }

  /** Publishes `G:[a]:1.0` with a POM of [pomBody] and a `.module` file holding [variants]. */
  private fun publishModule(a: String, pomBody: String, vararg variants: String) {
    // The .module file goes into the folder publish returns, beside the POM, named after the
    // artifact at version 1.0.
    File(repo.publish("$G:$a:1.0", pomBody), "$a-1.0.module").writeText(
      """{"formatVersion":"1.1","component":{"group":"$G","module":"$a","version":"1.0"},"variants":[${variants.joinToString(",")}]}"""
    )
  }

  /**
   * One JSON variant: category library plus the given usage and JVM version, its dependencies, and
   * a single jar named for the artifact at 1.0.
   */
  private fun variant(a: String, name: String, usage: String, jvm: Int, vararg deps: String) =
    """{"name":"$name","attributes":{"org.gradle.category":"library","org.gradle.usage":"$usage","org.gradle.jvm.version":$jvm},""" +
      """"dependencies":[${deps.joinToString(",")}],"files":[{"name":"$a-1.0.jar","url":"$a-1.0.jar"}]}"""

  /**
   * version is inserted raw, so callers pass either a quoted string such as "1.0" or a JSON object
   * with requires/rejects.
   */
  private fun moduleDep(a: String, version: String) = """{"group":"$G","module":"$a","version":$version}"""

  @Test
  fun `resolves a POM graph into the cache with versions, jars and direct transitive lists`() {
    // The test-scoped and optional dependencies are expected to be dropped; only liba is followed
    // from app.
    repo.publish("$G:app:1.0", "<dependencies>${dep("$G:liba:1.0")}${dep("$G:tst:1.0", "<scope>test</scope>")}" +
      "${dep("$G:opt:1.0", "<optional>true</optional>")}</dependencies>")
    repo.publish("$G:liba:1.0", deps("$G:deep:1.5"))
    repo.publish("$G:deep:1.5")

    val libs = resolve("$G:app:1.0")
    assertEquals(emptyList<String>(), errors)
    assertEquals(mapOf("app" to "1.0", "liba" to "1.0", "deep" to "1.5"), versions(libs))
    // transitiveDependencies lists direct dependencies only: app names liba but not deep, which
    // liba brings.
    assertEquals(listOf("liba"), libs["app"]!!.transitiveDependencies.map { it.artifactId })
    assertEquals(listOf("deep"), libs["liba"]!!.transitiveDependencies.map { it.artifactId })
    for ((a, lib) in libs) {
      val jar = lib.classPathEntries.single()
      // Each jar must sit in the cache rather than the repository, and each library must have its
      // POM stored.
      assertTrue(jar.startsWith(File(dir, "cache")) && lib.pomFile!!.isFile, "$jar")
      // Equal SHA-256 hashes show the cached jar matches the published one byte for byte.
      assertEquals(HashUtils.sha256(File(repo.root, "com/ex/$a/${lib.version}/$a-${lib.version}.jar")), HashUtils.sha256(jar))
    }
  }

  @Test
  fun `versions come from parent properties, parent management and an imported BOM`() {
    // parent has pom packaging, so publish writes no archive for it; it supplies properties and
    // managed versions.
    repo.publish(
      "$G:parent:1",
      "<properties><util.version>2.1</util.version><managed.version>3.0</managed.version></properties>" +
        "<dependencyManagement><dependencies>${dep("$G:managed:\${managed.version}")}${dep("$G:trans:1.3")}" +
        "${dep("$G:bom:4", "<type>pom</type><scope>import</scope>")}</dependencies></dependencyManagement>",
      "pom",
    )
    // The BOM's versions come from its own parent's properties.
    repo.publish("$G:bomparent:1", "<properties><lib.version>4.2</lib.version></properties>", "pom")
    repo.publish("$G:bom:4", "<parent><groupId>$G</groupId><artifactId>bomparent</artifactId><version>1</version></parent>" +
      "<dependencyManagement>${deps("$G:frombom:\${lib.version}")}</dependencyManagement>", "pom")
    // Dependencies with exclusions still take the managed versions, of their own and of their transitive ones.
    val excluding = "<exclusions><exclusion><groupId>$G</groupId><artifactId>none</artifactId></exclusion></exclusions>"
    // util takes its group from project.groupId and its version 2.1 from parent's property;
    // managed has no version and gets 3.0 from parent's management; frombom gets 4.2 through the
    // imported BOM.
    repo.publish(
      "$G:child:1.0",
      "<parent><groupId>$G</groupId><artifactId>parent</artifactId><version>1</version></parent><dependencies>" +
        dep("\${project.groupId}:util:\${util.version}", excluding) + dep("$G:managed") + dep("$G:frombom", excluding) + "</dependencies>",
    )
    repo.publish("$G:util:2.1", deps("$G:trans:1.0"))
    // Both trans 1.0 (requested by util) and 1.3 (managed by parent) exist; expecting 1.3 shows
    // management overrides the transitive request.
    listOf("managed:3.0", "frombom:4.2", "trans:1.0", "trans:1.3").forEach { repo.publish("$G:$it") }

    val libs = resolve("$G:child:1.0")
    assertEquals(emptyList<String>(), errors)
    assertEquals(mapOf("child" to "1.0", "util" to "2.1", "managed" to "3.0", "frombom" to "4.2", "trans" to "1.3"), versions(libs))
    assertTrue(libs["trans"]!!.classPathEntries.single().path.endsWith("trans-1.3.jar"))

    // A later root that only manages `managed` leaves it a dependency of `child`.
    repo.publish("$G:mgr:1.0", "<dependencyManagement>${deps("$G:managed:3.0")}</dependencyManagement>")
    // mgr only manages managed, so adding it as a root must neither drop managed nor change
    // child's 3.0.
    assertEquals("3.0", resolve("$G:child:1.0", "$G:mgr:1.0")["managed"]?.version)
    assertEquals(emptyList<String>(), errors)
  }

  @Test
  fun `the highest requested version wins and a plain reject excludes only that version`() {
    listOf("1.0", "1.5", "2.0", "2.0-sp").forEach { repo.publish("$G:x:$it") }
    repo.publish("$G:a:1.0", deps("$G:x:1.0"))
    repo.publish("$G:b:1.0", deps("$G:x:2.0"))
    repo.publish("$G:sp:1.0", deps("$G:x:2.0-sp"))
    repo.publish("$G:y:1.0", deps("$G:x:1.5"))
    // r's Gradle metadata requires x 1.0 and rejects 1.5.
    publishModule("r", "", variant("r", "runtime", "java-runtime", 8, moduleDep("x", """{"requires":"1.0","rejects":["1.5"]}""")))
    // e endorses the strict versions of its dependency on x, so x 1.0 is taken as strict.
    publishModule("e", "", variant("e", "runtime", "java-runtime", 8, moduleDep("x", """{"requires":"1.0"},"endorseStrictVersions":true""")))

    // a asks for x 1.0 and b for 2.0, so the higher 2.0 is chosen.
    assertEquals("2.0", resolve("$G:a:1.0", "$G:b:1.0")["x"]!!.version)
    // A service pack comes after its release.
    assertEquals("2.0-sp", resolve("$G:b:1.0", "$G:sp:1.0")["x"]!!.version)
    // y asks for 1.5, which r rejects, so r's 1.0 is the highest acceptable request.
    assertEquals("1.0", resolve("$G:r:1.0", "$G:y:1.0")["x"]!!.version)
    // The reject names only 1.5, so b's 2.0 still beats r's 1.0.
    assertEquals("2.0", resolve("$G:r:1.0", "$G:b:1.0")["x"]!!.version)
    // e's strict 1.0 overrides b's higher 2.0.
    assertEquals("1.0", resolve("$G:e:1.0", "$G:b:1.0")["x"]!!.version)
    assertEquals(emptyList<String>(), errors)
  }

  @Test
  fun `Gradle module metadata picks the variant for the requested usage and JVM over the POM`() {
    // pomonly appears only in m's POM, so its absence from any result shows the module metadata
    // was used instead.
    listOf("apionly", "new", "old", "pomonly").forEach { repo.publish("$G:$it:1.0") }
    publishModule(
      "m", deps("$G:pomonly:1.0"),
      variant("m", "runtime17", "java-runtime", 17, moduleDep("new", "\"1.0\"")),
      variant("m", "apiElements", "java-api", 8, moduleDep("apionly", "\"1.0\"")),
      variant("m", "runtime8", "java-runtime", 8, moduleDep("old", """{"requires":"1.0"}""")),
    )

    // The default context picks the java-runtime variant for JVM 8 (runtime8 → old); apiElements
    // has the api usage and runtime17 needs JVM 17.
    assertEquals(setOf("m", "old"), resolve("$G:m:1.0").keys)
    // This second run reads m from the cache filled above, now targeting JVM 17, so runtime17 and
    // its dependency new are picked.
    val cached = resolve("$G:m:1.0", context = ResolutionContext(TargetPlatform.JVM, targetJvmVersion = 17))
    assertEquals(setOf("m", "new"), cached.keys)
    // From the cache too, the library's POM file is the POM.
    assertEquals("m-1.0.pom", cached.getValue("m").pomFile!!.name)
    assertTrue(File(dir, "cache/com/ex/m/1.0/m-1.0.module").isFile)
    assertEquals(emptyList<String>(), errors)
  }

  @Test
  fun `a module file that could not be stored is fetched again on the next run`() {
    listOf("new", "pomonly").forEach { repo.publish("$G:$it:1.0") }
    publishModule("m", deps("$G:pomonly:1.0"), variant("m", "runtime", "java-runtime", 8, moduleDep("new", "\"1.0\"")))
    // A folder in the module file's place in the cache makes storing it fail (after the cache's
    // retries, some seconds).
    val blocker = File(dir, "cache/com/ex/m/1.0/m-1.0.module").apply { mkdirs(); File(this, "x").writeText("x") }
    // Resolution is expected to report an error here because storing the module file fails.
    runBlocking { resolver.resolve(listOf(Dependency.Maven(MavenCoordinate(G, "m"), "1.0")), listener = listener) }
    assertTrue(errors.isNotEmpty())

    blocker.deleteRecursively()
    errors.clear()
    // A new resolver over the same cache carries no in-memory state, so the module file must be
    // fetched again and its variant picked (→ new).
    assertEquals(setOf("m", "new"), resolve("$G:m:1.0", by = DependencyResolver(File(dir, "cache"), listOf(repo.repository))).keys)
    assertEquals(emptyList<String>(), errors)
  }

  @Test
  fun `a range takes the highest version maven-metadata lists in it and a snapshot its timestamped files`() {
    // Range [1.0,3.0) excludes 3.0; among the listed 1.0, 2.0 and 3.0 the highest inside it is
    // 2.0, although 2.5 also exists on disk.
    listOf("1.0", "2.0", "2.5", "3.0").forEach { repo.publish("$G:ranged:$it") }
    // 2.5 is published but not listed, so only the metadata can give 2.0.
    repo.write("com/ex/ranged/maven-metadata.xml",
      "<metadata><versioning><versions><version>1.0</version><version>2.0</version><version>3.0</version></versions></versioning></metadata>")
    // The snapshot's files carry a timestamped version; the metadata's timestamp and buildNumber
    // are what lead to that file name.
    val snapDir = repo.publish("$G:snap:1.0-SNAPSHOT", fileVersion = "1.0-20240101.120000-3")
    repo.write("com/ex/snap/1.0-SNAPSHOT/maven-metadata.xml",
      "<metadata><versioning><snapshot><timestamp>20240101.120000</timestamp><buildNumber>3</buildNumber></snapshot></versioning></metadata>")
    repo.publish("$G:user:1.0", deps("$G:ranged:[1.0,3.0)", "$G:snap:1.0-SNAPSHOT"))

    val libs = resolve("$G:user:1.0")
    assertEquals(emptyList<String>(), errors)
    // The reported version stays 1.0-SNAPSHOT even though the jar is the timestamped file.
    assertEquals(mapOf("user" to "1.0", "ranged" to "2.0", "snap" to "1.0-SNAPSHOT"), versions(libs))
    assertEquals(HashUtils.sha256(File(snapDir, "snap-1.0-20240101.120000-3.jar")), HashUtils.sha256(libs["snap"]!!.classPathEntries.single()))
  }

  @Test
  fun `a plus version and an unknown coordinate are reported while the rest resolves`() {
    listOf("ok", "dyn").forEach { repo.publish("$G:$it:1.0") }
    // dyn:1.+ is refused while ok, a sibling dependency of the same POM, still resolves.
    repo.publish("$G:plus:1.0", deps("$G:dyn:1.+", "$G:ok:1.0"))

    val libs = resolve("$G:plus:1.0", "com.nope:missing:1.0")
    // Neither dyn nor com.nope:missing appears; each error is reported instead of stopping the
    // rest.
    assertEquals(mapOf("plus" to "1.0", "ok" to "1.0"), versions(libs))
    assertTrue(libs.values.all { it.classPathEntries.single().isFile })
    assertTrue(errors.any { "Dynamic '+' versions are not permitted" in it && "dyn:1.+" in it }, "$errors")
    assertTrue(errors.any { "com.nope:missing:1.0" in it }, "$errors")
    // A resolution that reported errors is not kept: the same request reports them again.
    errors.clear()
    // An errored resolution is not cached, so this repeat reports the missing coordinate again.
    resolve("$G:plus:1.0", "com.nope:missing:1.0")
    assertTrue(errors.any { "com.nope:missing:1.0" in it }, "$errors")
  }

  @Test
  fun `an aar is extracted to its classes jar and libs jars`() {
    // An in-memory jar with one class entry, used both inside the AAR and to compare the extracted
    // copy.
    val classes = zip(mapOf("C.class" to byteArrayOf(1)))
    // The AAR holds a manifest, classes.jar and a nested libs/extra.jar.
    val aar = zip(mapOf("AndroidManifest.xml" to "<manifest/>".toByteArray(), "classes.jar" to classes, "libs/extra.jar" to zip(mapOf("E.class" to byteArrayOf(2)))))
    repo.publish("$G:droid:1.0", packaging = "aar", archive = aar)

    val lib = resolve("$G:droid:1.0")["droid"]!!
    val exploded = resolver.cache.getExtractedAarDir(lib.coordinate!!, "1.0")
    assertEquals(ArtifactType.AAR, lib.type)
    assertEquals(setOf("classes.jar", "extra.jar"), lib.classPathEntries.map { it.name }.toSet())
    // Both classpath entries are files extracted into the exploded folder, not the AAR itself.
    assertTrue(lib.classPathEntries.all { it.isFile && it.startsWith(exploded) })
    assertArrayEquals(classes, File(exploded, "classes.jar").readBytes())
  }
}
