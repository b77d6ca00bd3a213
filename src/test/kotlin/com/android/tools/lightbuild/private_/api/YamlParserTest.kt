/*
 * Tests YamlParser's checking of module and project files against JSON schemas, the choice of
 * schema from the declared lightbuild version, the expansion of catalog aliases, and the lockfile
 * round trip. Recorder turns each problem into a "line:column message" string, so the assertions
 * pin the exact position of each error. One test loads a second copy of YamlParser through its own
 * class loader, so that schema resources from a test folder are found before the shipped ones.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.DependencyScope
import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.RawCatalogDependency
import com.android.tools.lightbuild.internal.api.RawMavenDependency
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import java.io.File
import java.net.URLClassLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class YamlParserTest {
  @TempDir lateinit var dir: File

  /** Keeps each problem as "line:column message". */
  private class Recorder : ProblemReporter {
    val problems = mutableListOf<String>()
    override var hasErrors = false

    override fun report(id: String, severity: Severity, message: String, cause: Throwable?, location: ProblemLocation?, detail1: Any?, detail2: Any?) {
      hasErrors = hasErrors || severity == Severity.ERROR
      problems += "${location?.startLine}:${location?.startColumn} $message"
    }
  }

  @Test
  fun `validates module files against the schema, reporting line and column`() {
    val reporter = Recorder()
    val missing = write(dir, "a/lightbuild.yaml", "type: library\ndependencies:\n  maven: [a:b:1]")
    // Schema errors make parseAndValidateModule return null.
    assertNull(YamlParser.parseAndValidateModule(missing, reporter, null))
    // A missing key has no node: it is reported just past the last line.
    assertEquals(listOf("4:1 platform is required. You must provide a platform, examples are 'android', 'jvm' depending on the plugins configured."), reporter.problems)

    val wrongType = Recorder()
    assertNull(YamlParser.parseAndValidateModule(write(dir, "b/lightbuild.yaml", "type: library\nplatform: [jvm]"), wrongType, null))
    assertEquals(listOf("2:11 platform must be a string, such as 'jvm' or 'android'"), wrongType.problems)

    // Only true/false are booleans: `off` and `yes` stay strings, numbers are numbers.
    val ok = Recorder()
    val text = "platform: jvm\ntype: library\nkotlin: {jvmTarget: 17}\ndependencies:\n  maven:\n    - a:b:1: {runtime: off, compile: yes}"
    val (config, raw) = YamlParser.parseAndValidateModule(write(dir, "c/lightbuild.yaml", text), ok, null)!!
    assertEquals(listOf<String>(), ok.problems)
    assertEquals("jvm" to "library", config.platform to config.type)
    // The unquoted 17 arrives as an Int in the raw map.
    assertEquals(mapOf("jvmTarget" to 17), raw["kotlin"])
    assertEquals(mapOf("maven" to listOf(mapOf("a:b:1" to mapOf("runtime" to "off", "compile" to "yes")))), raw["dependencies"])
  }

  @Test
  fun `validates project files and picks the schema by lightbuild version`() {
    // The parse result is discarded; only the recorded problem strings are returned.
    fun problems(text: String) = Recorder().also { YamlParser.parseAndValidateProject(text, File(dir, "project.lightbuild.yaml"), it) }.problems

    val (config, _) = YamlParser.parseAndValidateProject(
      "project: {name: demo}\nmodules: [app]\nrepositories: [../repo, {maven: {name: m, url: 'https://m.example/r'}}]\nlightbuild: {version: '1.0'}",
      File(dir, "project.lightbuild.yaml"), DefaultProblemReporter(),
    )
    assertEquals(listOf("app"), config.modules)
    // A plain string entry keeps its relative path as the url, and the maven object contributes
    // its url field.
    assertEquals(listOf("../repo", "https://m.example/r"), config.repositories.entries.map { it.url })
    // The version from the lightbuild block surfaces as config.lume?.version.
    assertEquals("1.0", config.lume?.version)

    // In "    version: 9" the value follows 13 characters, so the error sits at 4:14.
    assertEquals(listOf("4:14 Invalid Java version: 9. Expected '8', '11', '17', or '21'."), problems("project: {name: demo}\nbuild:\n  java:\n    version: 9"))
    assertEquals(listOf("2:15 project.name is required. Project name cannot be blank"), problems("project: {}\nmodules: [app]"))
    // Version problems carry a location of -1:0. The tests cover 1.1 as too new, 0.9 as too old,
    // and v1, which is not a version at all.
    assertEquals(listOf("-1:0 Unsupported Lightbuild version (too new): 1.1"), problems("project: {name: p}\nlightbuild: {version: '1.1'}"))
    assertEquals(listOf("-1:0 Unsupported Lightbuild version (too old): 0.9"), problems("project: {name: p}\nlightbuild: {version: '0.9'}"))
    assertEquals(listOf("-1:0 Invalid Lightbuild version: v1"), problems("project: {name: p}\nlightbuild: {version: v1}"))
  }

  @Test
  fun `an older version is checked against the newest listed schema not above it`() {
    val res = File(dir, "res")
    // The list mixes a non-version line with real versions. Only 0.8 and 0.10 get schema folders,
    // and each schema requires a distinctive key, so the resulting error shows which schema was
    // applied.
    write(res, "previous-versions.txt", "0.8\n0.10\nnot-a-version\n1.0")
    write(res, "0.8/project.lightbuild.yaml.schema.json", """{"required": ["from08"]}""")
    write(res, "0.10/project.lightbuild.yaml.schema.json", """{"required": ["from010"]}""")
    // A copy of the program whose class path starts with `res`, so its resources come first.
    val classPath = System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() }
    // The platform class loader is the parent, so YamlParser and its resources are loaded again
    // from res first and then from the normal class path.
    val loader = URLClassLoader((listOf(res.toURI().toURL()) + classPath).toTypedArray(), ClassLoader.getPlatformClassLoader())
    val parser = loader.loadClass(YamlParser::class.java.name).getField("INSTANCE").get(null)
    val reporterClass = loader.loadClass(DefaultProblemReporter::class.java.name)
    // The classes from the new loader are distinct from the test's own, so the method is looked up
    // and called by reflection.
    val parse = parser.javaClass.getMethod(
      "parseAndValidateProject", String::class.java, File::class.java, loader.loadClass(ProblemReporter::class.java.name),
    )
    // A reporter is created inside the same loader, and its getErrors result is read back by
    // reflection.
    fun errors(version: String) = reporterClass.getConstructor().newInstance().also {
      parse.invoke(parser, "project: {name: p}\nlightbuild: {version: '$version'}", File(dir, "p.yaml"), it)
    }.let { reporterClass.getMethod("getErrors").invoke(it) as List<*> }

    // 0.9 picks the 0.8 schema. 0.12 picks the 0.10 schema, which is above 0.8 only when versions
    // are compared as numbers.
    assertTrue(errors("0.9").single().toString().contains("from08"))
    assertTrue(errors("0.12").single().toString().contains("from010"))
    // 0.7 lies below every listed version, so it is reported as too old.
    assertTrue(errors("0.7").single().toString().contains("too old"))
    // 1.0, which is listed but has no folder under res, produces no errors.
    assertEquals(emptyList<Any>(), errors("1.0"))
  }

  @Test
  fun `catalog aliases resolve to maven coordinates keeping their scope`() {
    val reporter = Recorder()
    val catalog = YamlParser.parseVersionCatalog(
      write(dir, "libs.lightbuild.yaml", """
        versions:
          - &guava 33.0
        libraries:
          guava: {module: "com.google.guava:guava", version: *guava}
          junit: {group: junit, name: junit, version: "4.13.2"}
          bad: {module: "a:b:c"}
          none: {version: "1"}
        """),
      reporter,
    )
    // Entries bad and none are dropped. The errors point at bad's module value (6:17) and at
    // none's mapping (7:9) in the trimmed text.
    assertEquals(setOf("guava", "junit"), catalog.libraries.keys)
    assertEquals(listOf("6:17 Invalid module format: 'a:b:c'. Expected 'group:name'", "7:9 Either 'module' or both 'group' and 'name' must be provided."), reporter.problems)

    val api = DependencyScope(compile = true, runtime = true, exported = true)
    val extractor = object : DependencyExtractor {
      // main holds three entries: the guava alias with the api scope, the junit alias with the
      // default scope, and the direct junit coordinate.
      override fun extractDependencies(rawMap: Map<String, Any>) = DependencyExtractor.ExtractedDependencies(
        mapOf("main" to listOf(RawCatalogDependency("guava", api), RawCatalogDependency("junit"), RawMavenDependency("junit:junit:4.13.2"))),
        emptyMap(),
      )
    }
    val deps = YamlParser.extractAllDependencies(emptyMap(), listOf(extractor), catalog).values.single()
    // The guava alias expands to its module plus the anchored version, and keeps the api scope.
    // The junit alias and the direct junit coordinate end up as a single entry, so three inputs
    // give two results.
    assertEquals(listOf(RawMavenDependency("com.google.guava:guava:33.0", api), RawMavenDependency("junit:junit:4.13.2")), deps)
    val unknown = object : DependencyExtractor {
      override fun extractDependencies(rawMap: Map<String, Any>) =
        DependencyExtractor.ExtractedDependencies(mapOf("main" to listOf(RawCatalogDependency("nope"))), emptyMap())
    }
    // An alias missing from the catalog throws IllegalStateException instead of being reported.
    assertThrows(IllegalStateException::class.java) { YamlParser.extractAllDependencies(emptyMap(), listOf(unknown), catalog) }
  }

  @Test
  fun `a lock survives serialization and parsing`() {
    // The lock covers a module reference, compile and runtime flags, an artifact with all four
    // fields, a transitive list, a null second field, and the platform and constraint-only
    // markers.
    val lock = ModuleLock(
      sourceSets = mapOf(
        "main" to listOf(DependencyRef(module = "//lib"), DependencyRef(id = "g:a:1.0", compileFlag = LockCompileFlag.PUBLIC)),
        "test" to listOf(DependencyRef(id = "g:b:2.0", compileFlag = LockCompileFlag.OFF, runtimeFlag = LockRuntimeFlag.OFF)),
      ),
      dependencies = listOf(
        DependencyDef(
          "g:a:1.0", "1.0", "1.0",
          mapOf("aar" to LockArtifact("file:/r/g/a/1.0/a-1.0.aar", "ab12", "g/a/1.0/a-1.0.aar", "g/a/1.0/a-1.0")),
          transitiveDependencies = listOf("g:b:2.0"),
        ),
        DependencyDef("g:b:2.0", null, "2.0", isPlatform = true, isConstraintOnly = true),
      ),
    )
    val file = File(dir, "resolved.deps").apply { writeText(lock.serialize()) }
    assertEquals(lock, YamlParser.parseLockfile(file))
    // Parsing then serializing again must reproduce the exact same text.
    assertEquals(lock.serialize(), YamlParser.parseLockfile(file)!!.serialize())
    assertNotNull(YamlParser.parseLockfile(File(dir, "resolved.deps")))
    // A lock file that does not exist parses to null.
    assertNull(YamlParser.parseLockfile(File(dir, "missing.deps")))
  }
}
