/*
 * Tests DefaultProject in two parts: sibling projects built from lightbuild.yaml resolve compile
 * and runtime classpaths through LumeDependencyResolver over a local file repository, and a single
 * project's tasks, extensions, targets and repository settings behave as expected. project() is
 * the path from yaml to a working DefaultProject: parse the module, resolve it with PluginManager,
 * apply its plugins, copy each source set's dependencies, then attach a resolver and a lookup into
 * the siblings map. That map is shared by reference, so a project added after creation is still
 * found when resolution runs.
 */
package org.melrator.core.model

import com.android.tools.lightbuild.internal.api.AppliedPlatformPlugin
import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.RegisteredTarget
import com.android.tools.lightbuild.internal.api.plugin.Target
import com.android.tools.lightbuild.private_.api.LumeDependencyResolver
import com.android.tools.lightbuild.private_.api.YamlParser
import com.android.tools.lightbuild.private_.api.plugin.GradleDelegatingTask
import com.android.tools.lightbuild.private_.api.plugin.PluginManager
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.lifecycle.TargetManagerImpl

class DefaultProjectTest {
  @TempDir lateinit var dir: File
  /**
   * One reporter serves parsing, plugin resolution and dependency resolution, so the final errors
   * check covers all of them.
   */
  private val reporter = DefaultProblemReporter()

  /** Publishes `com.example:[artifact]:1.0` (jar and pom) into the local repository under dir/repo. */
  private fun publish(artifact: String) {
    // Maven layout for group com.example; the jar holds plain text, which these assertions only
    // check by file name.
    val base = File(dir, "repo/com/example/$artifact/1.0").apply { mkdirs() }
    File(base, "$artifact-1.0.jar").writeText(artifact)
    File(base, "$artifact-1.0.pom").writeText(
      """<project><modelVersion>4.0.0</modelVersion><groupId>com.example</groupId>
        |<artifactId>$artifact</artifactId><version>1.0</version></project>""".trimMargin()
    )
  }

  /** A project for module [name], its plugins applied and its dependencies taken from its yaml. */
  private fun project(manager: PluginManager, name: String, yaml: String, siblings: Map<String, Project>): DefaultProject {
    val file = File(dir, "$name/lightbuild.yaml").apply { parentFile.mkdirs(); writeText(yaml.trimIndent()) }
    // A null parse result makes the test fail here.
    val (config, raw) = YamlParser.parseModule(file, reporter)!!
    val module = manager.resolveModule(name, file.parentFile.toPath(), config, raw, reporter)!!
    return DefaultProject(null, name, file.parentFile).apply {
      manager.applyResolvedPlugins(module, this)
      // Each source set's dependencies become the project's list under that set's name, such as
      // main.
      module.resolvedSourceSets.forEach { set ->
        dependencies[set.name] = set.dependencies.map { Project.ProjectDependency(it.id, it.scope) }.toMutableList()
      }
      dependencyResolver = LumeDependencyResolver.create(
        repositories = listOf(MavenRepository("local", File(dir, "repo").toURI().toString())),
        cacheDirOverride = File(dir, "cache"),
        useLockFile = false,
        reporter = reporter,
      )
      // Looks the path up when resolution runs, not when the project is built.
      projectResolver = { siblings[it] }
    }
  }

  @Test
  fun `plugins applied to two sibling projects resolve their classpaths`() {
    listOf("a", "b", "c").forEach(::publish)
    val manager = PluginManager(javaClass.classLoader, reporter = reporter)
    val siblings = mutableMapOf<String, Project>()
    // lib depends on b plainly and on c with compile: public, which is what exports c to lib's
    // users.
    val lib = project(
      manager, "lib",
      """
      platform: jvm
      type: library
      dependencies:
        maven: [ "com.example:b:1.0", { "com.example:c:1.0": { compile: public } } ]
      """,
      siblings,
    )
    val app = project(
      manager, "app",
      """
      platform: jvm
      type: application
      dependencies:
        maven: [ "com.example:a:1.0" ]
        module: [ "//lib" ]
      """,
      siblings,
    )
    // Registered only after both projects exist; resolution below still finds it because
    // projectResolver reads the map lazily.
    siblings["//lib"] = lib
    val applied = app.appliedPlugins.single() as AppliedPlatformPlugin
    assertEquals("org.melrator.stubs.jvm", applied.metadata.id)
    assertEquals("org.melrator.stubs.jvmplugin.JvmPlugin", applied.plugin.javaClass.name)
    // The plugin type is expected to be the capability entry for application, the type declared in
    // app's yaml.
    assertEquals(applied.metadata.capabilities.types.firstNotNullOf { it["application"] }, applied.pluginType)

    // Compile: lib's classes and only what lib exports (c), not its private b.
    val compile = app.resolve("main").map { it.name }
    // The first entry, main, is lib's compiled classes; a is app's own dependency and c is the one
    // lib exports.
    assertEquals(listOf("main", "a-1.0.jar", "c-1.0.jar"), compile)
    // Compiling app's main classpath needs lib's compileKotlin task.
    assertEquals(setOf("//lib:compileKotlin"), app.getProducerTasks("main"))
    // Runtime: every runtime dependency of lib comes along, exported or not.
    assertEquals(listOf("main", "a-1.0.jar", "b-1.0.jar", "c-1.0.jar"), app.resolve("main", isRuntime = true).map { it.name })
    val runtime = app.resolveRuntime()
    // lib's packaged jar is named lib-unspecified.jar, as lib sets no version.
    assertEquals(setOf("lib-unspecified.jar", "a-1.0.jar", "b-1.0.jar", "c-1.0.jar"), runtime.files.map { it.name }.toSet())
    assertEquals(setOf(lib), runtime.projects)
    assertTrue(reporter.errors.isEmpty(), reporter.errors.toString())

    // orphan depends on //gone, which its projectResolver can never find.
    val orphan = DefaultProject(null, "orphan", dir).apply {
      dependencies["main"] = mutableListOf(Project.ProjectDependency("//gone"))
      dependencyResolver = app.dependencyResolver
      projectResolver = { null }
    }
    val error = assertThrows(IllegalArgumentException::class.java) { orphan.resolve() }
    // The message names the module, the classpath and the unresolved dependency.
    assertTrue("module: 'orphan', classpath: 'main', dependency: '//gone'" in error.message!!, error.message)
  }

  class Config(val value: String)

  @Test
  fun `tasks, extensions, targets and repositories of a project`() {
    val project = DefaultProject(null, "app", dir)
    val task = project.tasks.register("build", GradleDelegatingTask::class.java) { gradleArgs = "--offline" }
    /**
     * Registering the same name and type again returns the first task, and its gradleArgs from the
     * first action survive.
     */
    assertSame(task, project.tasks.register("build", GradleDelegatingTask::class.java) { gradleTaskPath = ":build" })
    assertEquals("--offline", (project.tasks.getByName("build") as GradleDelegatingTask).gradleArgs)
    assertEquals("build", task.name)
    /**
     * Same name with a different task type is refused.
     */
    assertThrows(IllegalArgumentException::class.java) { project.tasks.register("build", Other::class.java) {} }
    assertThrows(IllegalArgumentException::class.java) { project.tasks.getByName("missing") }
    assertNull(project.tasks.findByName("missing"))

    // A second extension under a name replaces the first; constructors are picked by arity.
    project.extensions.create("cfg", Config::class.java, "one")
    project.extensions.create("cfg", Config::class.java, "two")
    assertEquals("two", project.extensions.getByName<Config>("cfg").value)
    /**
     * Config has a single one-argument constructor, so creating it with no arguments finds no
     * matching arity.
     */
    assertThrows(IllegalArgumentException::class.java) { project.extensions.create("x", Config::class.java) }
    assertThrows(IllegalArgumentException::class.java) { project.extensions.getByName<Config>("x") }
    assertNull(project.extensions.findByName("x"))

    val targets = project.targetManager as TargetManagerImpl
    fun register(path: String, command: String, task: String) =
      targets.registerTarget(path, command, RegisteredTarget(project, Target(), task))
    register("app", "build", "jar")
    /**
     * Spaces, quotes and the backslash are normalized, so getTargets("app/lib") finds this target.
     */
    register(" 'app\\lib' ", "build", "libJar")
    register("app:x", "test", "test")
    register("application", "build", "appJar")
    /**
     * The same path and command cannot be registered twice.
     */
    assertThrows(RuntimeException::class.java) { register("app", "build", "jar") }
    assertEquals(listOf("libJar"), targets.getTargets("app/lib", "build").map { it.taskName })
    /**
     * app/... matches app and app/lib but not application; app:x is left out only because its
     * command is test.
     */
    assertEquals(setOf("jar", "libJar"), targets.getTargets("app/...", "build").map { it.taskName }.toSet())
    /**
     * jar, libJar and app:x's test lie under app; application does not.
     */
    assertEquals(3, targets.getAllTargets("app/...").size)
    assertEquals(4, targets.getAllTargets("...").size)
    /**
     * Three of the four targets have the build command.
     */
    assertEquals(3, targets.getTargets("...", "build").size)

    val settings = DefaultSettings()
    settings.repositories.mavenCentral()
    settings.repositories.maven("https://repo.example/m2", "Example", "user.prop", "pass.prop")
    val handler = settings.repositories as DefaultRepositoryHandler
    /**
     * mavenCentral adds the central URL; URLs are kept in the order they were added.
     */
    assertEquals(listOf("https://repo1.maven.org/maven2", "https://repo.example/m2"), handler.repositories)
    /**
     * The credential property names are kept per repository entry.
     */
    assertEquals("user.prop", handler.repoEntries.last().usernameProperty)
  }

  class Other : com.android.tools.lightbuild.private_.api.DefaultTask()
}
