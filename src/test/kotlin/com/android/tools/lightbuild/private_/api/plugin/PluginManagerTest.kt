package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.DependencyScope
import com.android.tools.lightbuild.internal.api.RawMavenDependency
import com.android.tools.lightbuild.internal.api.RawModuleDependency
import com.android.tools.lightbuild.private_.api.ResolvedFeaturePlugin
import com.android.tools.lightbuild.private_.api.ResolvedModule
import com.android.tools.lightbuild.private_.api.SourceSet
import com.android.tools.lightbuild.private_.api.YamlParser
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PluginManagerTest {
  @TempDir lateinit var dir: File
  /**
   * One reporter is shared by all managers in a test, so an error check there sees every problem
   * raised so far in that test.
   */
  private val reporter = DefaultProblemReporter()

  /** A plugin resource dir holding [files] under META-INF/lightbuild. */
  private fun resourceDir(name: String, vararg files: Pair<String, String>): File =
    File(dir, name).also { root ->
      files.forEach { (file, text) ->
        File(root, "META-INF/lightbuild/$file").apply { parentFile.mkdirs(); writeText(text.trimIndent()) }
      }
    }

  /**
   * The module folder is the YAML file's parent; parsing is asserted to succeed, while
   * resolveModule returns null when no plugin fits, as the second test relies on.
   */
  private fun resolve(manager: BasePluginManager, name: String, yaml: String): ResolvedModule? {
    val file = File(dir, "$name/lightbuild.yaml").apply { parentFile.mkdirs(); writeText(yaml.trimIndent()) }
    val (config, raw) = YamlParser.parseModule(file, reporter)!!
    return manager.resolveModule(name, file.parentFile.toPath(), config, raw, reporter)
  }

  @Test
  fun `resolves a jvm module through the stand-in plugin`() {
    // The maven list mixes a plain id with a map entry carrying compile: public, and tests.test
    // declares its own Maven dependency.
    val module = resolve(
      PluginManager(javaClass.classLoader, reporter = reporter), "app",
      """
      platform: jvm
      type: application
      dependencies:
        maven: [ "com.example:lib:1.0", { "com.example:api:2.0": { compile: public } } ]
        module: [ "//core" ]
      tests:
        test:
          dependencies:
            maven: [ "junit:junit:4.13.2" ]
      """,
    )!!
    assertTrue(reporter.errors.isEmpty(), reporter.errors.toString())
    assertEquals("org.melrator.stubs.jvm", module.platformPlugin.id)
    // Two targets result, each named "module:artifact": the jar and the test suite.
    assertEquals(listOf("app:app.jar", "app:test"), module.resolvedTargets.map { it.qualifiedArtifactName })
    val jar = module.defaultTarget()!!
    // The jar's output path is resolved under the module folder at build/libs/app.jar, and its
    // output name is "jar".
    assertEquals(module.modulePath.resolve("build/libs/app.jar"), jar.absoluteOutputFile)
    assertEquals("jar", jar.outputName)
    assertEquals(listOf("//core"), jar.directModuleDependencies)
    assertEquals(jar, module.findTarget("app.jar"))
    val main = module.resolvedSourceSets.single { it.name == "main" }
    // Main gets the kotlin and resources folders in that order, rooted at modulePath/src/main.
    assertEquals(listOf("kotlin", "resources"), main.folders.map { it.config.name })
    assertEquals("${module.modulePath}/src/main", main.location)
    // compile: public turns into DependencyScope.API, a plain id keeps the default scope, and the
    // module dependency follows the Maven ones.
    assertEquals(
      listOf(
        RawMavenDependency("com.example:lib:1.0"),
        RawMavenDependency("com.example:api:2.0", DependencyScope.API),
        RawModuleDependency("//core"),
      ),
      main.dependencies,
    )
    // The test target's source set is a test set of main, with its own dependencies.
    val test = module.findTarget("test")!!.applicableSourceSets.single()
    assertEquals("main", test.testedSourceSet)
    assertEquals(listOf(RawMavenDependency("junit:junit:4.13.2")), test.dependencies)
    // The second SourceSet argument names the tested set, so the test set is keyed as
    // SourceSet("test", "main").
    assertEquals(setOf(SourceSet("main"), SourceSet("test", "main")), module.getDependenciesBySourceSet().keys)
    assertEquals(listOf("//core"), module.localModuleDependencies)
    assertEquals(listOf("test"), module.testSuites)
    // Without an android block the module has no Android configuration.
    assertNull(module.androidConfig)
  }

  @Test
  fun `an unknown platform, a missing type and two candidate plugins are reported`() {
    val manager = PluginManager(javaClass.classLoader, reporter = reporter)
    // Platform wasm has no plugin, so resolution yields null and the error names both platform and
    // type.
    assertNull(resolve(manager, "m", "platform: wasm\ntype: library"))
    assertTrue(reporter.errors.any { "cannot find plugin for platform: `wasm` and type `library`" in it })
    // Asking with a null type finds no plugin, even for jvm.
    assertNull(manager.getPlatformPluginFor("m", "jvm", null))

    val second = resourceDir(
      "other",
      "plugin.yaml" to """
      plugin:
        id: other.jvm
        version: "1"
        lumeVersion: { min: "1.0" }
        capabilities: { platform: jvm }
      """,
    )
    // A fresh reporter lets single() count only the ambiguity error from this lookup.
    val twoReporter = DefaultProblemReporter()
    assertNull(PluginManager(javaClass.classLoader, listOf(second), twoReporter).getPlatformPluginFor("m", "jvm", "library"))
    assertTrue(twoReporter.errors.single().contains("several plugins"), twoReporter.errors.toString())
    // An unknown feature id gives null.
    assertNull(PluginManager(javaClass.classLoader, reporter = reporter).getFeaturePlugin("no.such.feature"))
  }

  @Test
  fun `android targets cross outputs with packaging and features add source folders`() {
    val stub = "org.melrator.stubs.jvmplugin"
    // The stand-in android plugin's id: this local manifest replaces the one on the class path
    val plugins = resourceDir(
      "android",
      "plugin.yaml" to """
      plugin:
        id: org.melrator.stubs.android
        version: "1"
        lumeVersion: { min: "1.0" }
        dependencies: [ { id: demo.gen } ]
        source_set_types: [ { name: main, folders: [ { name: java, description: Sources } ] } ]
        capabilities:
          platform: android
          types:
            - application:
                implementationClass: $stub.JvmPlugin
                skyframeImplementationClass: $stub.JvmSkyframePlugin
                dependencyExtractorClass: $stub.JvmDependencyExtractor
                targets:
                  apk:
                    sourceSets: { main: { type: main } }
                    outputs:
                      apk: { extensionName: apk }
                      bundle: { extensionName: aab, outputLocation: "bundles/${'$'}ModuleName-${'$'}{packaging}.${'$'}{extensionName}" }
                    packaging: { debug: {}, release: {} }
                    outputLocation: out/${'$'}ModuleName-${'$'}{packaging}.${'$'}{extensionName}
                  test: { isTest: true, sourceSets: { test: {} } }
      """,
      "feature.yaml" to """
      feature:
        id: demo.gen
        description: Generated sources
        version: "1"
        lumeVersion: { min: "1.0" }
        source_set_types: [ { name: gen, folders: [ { name: generated, description: Generated } ] } ]
        capabilities:
          types:
            default:
              implementationClass: $stub.JvmPlugin
              skyframeImplementationClass: $stub.JvmSkyframePlugin
              sources: { sourceSetName: gen, addToPlatformSourceSet: [ android.main ] }
      """,
    )
    // The android block supplies a namespace and a release profile with signing and an application
    // id suffix.
    val module = resolve(
      PluginManager(javaClass.classLoader, listOf(plugins), reporter), "phone",
      """
      platform: android
      type: application
      android:
        namespace: com.example.phone
        packaging: { release: { signing: key, applicationIdSuffix: .rel } }
      """,
    )!!
    assertTrue(reporter.errors.isEmpty(), reporter.errors.toString())
    // demo.gen is listed among the plugin's dependencies, so the feature is resolved for the
    // module.
    assertEquals(listOf("demo.gen"), module.resolvedFeatures.map { it.id })
    // Two outputs times two packaging profiles give four targets: apk debug, apk release, aab
    // debug, aab release. The test target follows as hostTest. Module name "phone" is written
    // "Phone" in the templates.
    assertEquals(
      listOf("phone:Phone-debug.apk", "phone:Phone-release.apk", "phone:Phone-debug.aab", "phone:Phone-release.aab", "phone:hostTest"),
      module.resolvedTargets.map { it.qualifiedArtifactName },
    )
    val (debug, release, bundle) = module.resolvedTargets
    // The target template out/$ModuleName-${packaging}.${extensionName} gives out/Phone-debug.apk
    // for the debug apk.
    assertEquals(module.modulePath.resolve("out/Phone-debug.apk"), debug.absoluteOutputFile)
    assertEquals(module.modulePath.resolve("out/Phone-release.apk"), release.absoluteOutputFile)
    // An output's own location overrides the target's, as in the resolved outputs.
    assertEquals(module.modulePath.resolve("bundles/Phone-debug.aab"), bundle.absoluteOutputFile)
    assertTrue("bundles/Phone-debug.aab" in bundle.outputs.map { it.outputLocation }, bundle.outputs.toString())
    assertEquals(listOf("debug", "release"), module.resolvedTargets.take(2).map { it.packagingProfile })
    // Signing "key" in the module's release profile makes it signed, and its suffix ".rel" is
    // carried over.
    val releaseOutput = release.outputs.single { it.name == "apk" && it.packagingProfile?.name == "release" }
    assertTrue(releaseOutput.packagingProfile!!.isSigned)
    assertEquals(".rel", releaseOutput.packagingProfile!!.applicationIdSuffix)
    // No application id is given, so it comes from the namespace.
    assertEquals("com.example.phone", module.androidConfig!!.applicationId)
    val folders = module.resolvedSourceSets.single { it.name == "main" }.folders
    // The platform's java folder comes first and the feature's generated folder is appended to
    // main, tagged with the feature as its origin.
    assertEquals(listOf("java", "generated"), folders.map { it.config.name })
    assertEquals(ResolvedFeaturePlugin("demo.gen"), folders.last().originatingPlugin)
  }
}
