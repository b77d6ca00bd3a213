/*
 * Tests the Skyframe side of plugins plus the Skyframe key and dependency-set types. The first
 * test writes a platform manifest naming PlatformSide and a feature manifest naming a class that
 * does not exist, resolves a module with SkyframePluginManager, then instantiates the module's
 * plugins twice. After the feature manifest is corrected, a fresh manager merges both plugins'
 * extensions. The nested PlatformSide and FeatureSide plugins supply the colliding extension maps.
 * The other tests check key equality by text and how DependencySet closures follow dependency
 * scopes through modules.
 */
package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.DependencyScope
import com.android.tools.lightbuild.internal.api.plugin.SkyframePlugin
import com.android.tools.lightbuild.internal.api.skyframe.ConfiguredDependency.ExternalMavenDependency
import com.android.tools.lightbuild.internal.api.skyframe.ConfiguredDependency.LocalModuleDependency
import com.android.tools.lightbuild.internal.api.skyframe.ConfiguredTargetKey
import com.android.tools.lightbuild.internal.api.skyframe.DependencySet
import com.android.tools.lightbuild.internal.api.skyframe.FileStateKey
import com.android.tools.lightbuild.internal.api.skyframe.ModuleBuildConfigKey
import com.android.tools.lightbuild.internal.api.skyframe.ScopedModuleDependency
import com.android.tools.lightbuild.private_.api.YamlParser
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SkyframePluginManagerTest {
  @TempDir lateinit var dir: File
  private val reporter = DefaultProblemReporter()

  class PlatformSide : SkyframePlugin {
    // "own" echoes the module's raw platform value, "sky" here, while "shared" collides with the
    // feature's key.
    override fun loadExtensions(rawConfig: Map<String, Any>) = mapOf("shared" to "platform", "own" to rawConfig["platform"])
  }

  class FeatureSide : SkyframePlugin {
    /**
     * It supplies a single pair through loadExtension, reusing the key "shared".
     */
    override fun loadExtension(rawConfig: Map<String, Any>) = "shared" to "feature"
  }

  @Test
  fun `Skyframe plugins of a module load its extensions, the later plugin winning`() {
    // Adding ${'$'}PlatformSide to this name gives the binary name of the nested class, the form a
    // class loader accepts.
    val side = SkyframePluginManagerTest::class.java.name
    // The manager is given dir/plugins, two levels above this folder, as its resource root.
    val plugins = File(dir, "plugins/META-INF/lightbuild").apply { mkdirs() }
    File(plugins, "plugin.yaml").writeText(
      """
      plugin:
        id: demo.sky
        version: "1"
        lumeVersion: { min: "1.0" }
        dependencies: [ { id: demo.ext } ]
        capabilities:
          platform: sky
          types: [ { app: { implementationClass: x, skyframeImplementationClass: ${side}${'$'}PlatformSide } } ]
      """.trimIndent()
    )
    File(plugins, "feature.yaml").writeText(
      """
      feature:
        id: demo.ext
        description: Extension
        version: "1"
        lumeVersion: { min: "1.0" }
        capabilities: { types: { default: { implementationClass: x, skyframeImplementationClass: no.such.Plugin } } }
      """.trimIndent()
    )
    val file = File(dir, "m/lightbuild.yaml").apply { parentFile.mkdirs(); writeText("platform: sky\ntype: app\n") }
    val (config, raw) = YamlParser.parseModule(file, reporter)!!
    // Each call builds a fresh manager and resolved module, so manifests rewritten on disk are
    // read again.
    fun manager(rep: DefaultProblemReporter) =
      SkyframePluginManager(javaClass.classLoader, listOf(plugins.parentFile.parentFile), rep).let { it to it.resolveModule("m", file.parentFile.toPath(), config, raw)!! }
    val (manager, module) = manager(reporter)

    // The feature's class is missing: reported once, then skipped.
    val first = manager.instantiatePluginsForModule(module)
    // Only the platform plugin is instantiated; the feature, whose class is missing, is skipped.
    assertEquals(listOf(PlatformSide::class.java), first.map { it.javaClass })
    // A second call returns the same instance, and the missing class is still reported only once.
    assertSame(first.single(), manager.instantiatePluginsForModule(module).single())
    assertEquals(1, reporter.errors.count { "no.such.Plugin" in it }, reporter.errors.toString())

    val all = manager.getAllSkyframePlugins().map { it.javaClass.name }
    assertTrue("org.melrator.stubs.jvmplugin.JvmSkyframePlugin" in all && side + "\$PlatformSide" in all, all.toString())
    assertEquals(all.distinct(), all)

    // With the feature's class present, both plugins give "shared": the feature, applied later, wins.
    File(plugins, "feature.yaml").apply { writeText(readText().replace("no.such.Plugin", FeatureSide::class.java.name)) }
    val featureReporter = DefaultProblemReporter()
    val extensions = manager(featureReporter).let { (m, resolved) -> m.loadExtensions(resolved, raw) }
    // The platform gives shared=platform and own=sky; the feature, applied later, replaces shared
    // with "feature" and the clash is logged as a warning.
    assertEquals(mapOf("shared" to "feature", "own" to "sky"), extensions.all)
    assertTrue(featureReporter.warnings.single().contains("Duplicate extension key 'shared'"))
  }

  @Test
  fun `Skyframe keys compare by their identifying text`() {
    // Keys built from equal text are equal with equal hashes, and the target name is the part
    // after the colon.
    val key = ConfiguredTargetKey("//app:jar")
    assertEquals(key, ConfiguredTargetKey("//app:jar"))
    assertEquals(key.hashCode(), ConfiguredTargetKey("//app:jar").hashCode())
    assertEquals("jar", key.targetName)
    assertNotEquals(key as Any, ConfiguredTargetKey("//app:test"))
    // A path spelled with "a/../b" equals the plain "b" path, hashes included.
    assertEquals(FileStateKey(File(dir, "a/../b").path), FileStateKey(File(dir, "b")))
    assertEquals(FileStateKey(File(dir, "b")).hashCode(), FileStateKey(File(dir, "a/../b").path).hashCode())
    // The boolean argument is part of a key's identity.
    assertNotEquals(ModuleBuildConfigKey("//a", false) as Any, ModuleBuildConfigKey("//a", true))
    assertEquals(ModuleBuildConfigKey.FUNCTION_NAME, ModuleBuildConfigKey("//b").functionName())
  }

  @Test
  fun `DependencySet closures follow scopes through modules`() {
    // Builds a Maven dependency with id "g:<name>:1" in the given scope.
    fun maven(name: String, scope: DependencyScope = DependencyScope.DEFAULT) =
      ExternalMavenDependency("g:$name:1", "g", name, "1", isAar = false, scope = scope)
    // Wraps a local module with its own DependencySet, so closures can reach into it.
    fun module(path: String, scope: DependencyScope, deps: DependencySet) =
      ScopedModuleDependency(LocalModuleDependency(path, File(path), "jvm", scope), deps)
    // core: exported api, private impl, compile-only tool.
    val core = DependencySet(
      directExternal = listOf(maven("api", DependencyScope.API), maven("impl"), maven("tool", DependencyScope.COMPILE_ONLY)),
    )
    // lib reaches core twice: once compile-only, once runtime-only.
    val lib = DependencySet(
      listOf(module("//core", DependencyScope.COMPILE_ONLY, core), module("//core2", DependencyScope.RUNTIME_ONLY, core)),
    )
    // app depends on lib as API and adds its own Maven artifact.
    val app = DependencySet(listOf(module("//lib", DependencyScope.API, lib)), listOf(maven("own")))

    // Direct entries list modules before external artifacts.
    assertEquals(listOf("//lib", "g:own:1"), app.direct.map { it.id })
    // Compile equals direct here: lib reaches core only as COMPILE_ONLY or RUNTIME_ONLY, and
    // neither reaches app's compile classpath.
    assertEquals(listOf("//lib", "g:own:1"), app.compile.map { it.id })
    // At runtime core2 and its api and impl artifacts join, while compile-only //core and g:tool:1
    // stay out.
    assertEquals(listOf("//lib", "//core2", "g:api:1", "g:impl:1", "g:own:1"), app.runtime.map { it.id })
    val transitive = app.transitive.associate { it.id to it.runtime }
    // Entries appear in depth-first order: lib, then core with its three artifacts, then core2,
    // then app's own artifact. g:api:1 is marked runtime because core2 reaches it at runtime,
    // while //core and g:tool:1 stay compile-only.
    assertEquals(listOf("//lib", "//core", "g:api:1", "g:impl:1", "g:tool:1", "//core2", "g:own:1"), transitive.keys.toList())
    // core is first reached compile-only, then upgraded to runtime through core2.
    assertEquals(mapOf("//core" to false, "g:api:1" to true, "g:tool:1" to false), transitive.filterKeys { it in setOf("//core", "g:api:1", "g:tool:1") })
    assertTrue(DependencySet.EMPTY.transitive.isEmpty())
  }
}
