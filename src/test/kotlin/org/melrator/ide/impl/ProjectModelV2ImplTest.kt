/*
 * Checks that exporting a project model reports the modules, their dependency edges and the
 * library jars through an ExportOutputListener. Each test writes or builds a project under the
 * temp directory, opens it with IdeApi or SyncInfoParser, and exports into a Recorder that
 * captures every callback. The assertions then compare the first structure callback with the final
 * sync info. setUp and tearDown move user.home into the temp directory for each test and then
 * restore it, so dependency resolution writes nothing outside that directory.
 */
package org.melrator.ide.impl

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.private_.api.twoModuleProject
import com.android.tools.lightbuild.private_.api.write
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.ide.api.ExportOutputListener
import org.melrator.ide.api.IdeApi
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.AndroidPlatformInfo.AndroidTestSuiteInfo
import org.melrator.ide.api.model.schema.DependencyInfo.DependencyTarget
import org.melrator.ide.api.model.schema.DependencyInfo.Scope
import org.melrator.ide.api.model.schema.HolderModuleInfo
import org.melrator.ide.api.model.schema.JvmPlatformInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo
import org.melrator.ide.api.model.schema.SyncInfoParser
import org.melrator.ide.api.model.schema.UnknownModuleInfo

class ProjectModelV2ImplTest {
  @TempDir lateinit var dir: File
  /**
   * Holds the real user.home so tearDown can put it back after setUp points it at the temp
   * directory.
   */
  private lateinit var userHome: String

  // The dependency cache lives under user.home: keep it inside the test directory
  @BeforeEach fun setUp() {
    // The old value must be read before it is overwritten; otherwise later tests in the same JVM
    // would keep resolving against a deleted temp directory.
    userHome = System.getProperty("user.home")
    System.setProperty("user.home", dir.path)
  }

  @AfterEach fun tearDown() {
    System.setProperty("user.home", userHome)
  }

  /**
   * The list fields keep everything passed across all calls, while structure, syncInfo and same
   * keep only the last call. same stays null if onSyncInfoReady is never called, so the `!!` in
   * the tests fails instead of passing silently.
   */
  private class Recorder : ExportOutputListener {
    val libraryFiles = mutableListOf<File>()
    val messages = mutableListOf<String>()
    val errors = mutableListOf<String>()
    var structure: SyncInfo? = null
    var syncInfo: SyncInfo? = null
    var same: Boolean? = null
    override fun onLibraryReady(updatedFiles: List<File>) { libraryFiles += updatedFiles }
    override fun onNewMessage(message: String) { messages += message }
    override fun onNewErrorMessage(message: String) { errors += message }
    override fun onStructureReady(syncInfo: SyncInfo) { structure = syncInfo }
    override fun onSyncInfoReady(syncInfo: SyncInfo, sameAsPartialSyncInfo: Boolean) {
      this.syncInfo = syncInfo
      same = sameAsPartialSyncInfo
    }
  }

  /**
   * Turns each dependency into one comparable line, such as "//app.main -> //lib.main COMPILE
   * exported". The exported suffix appears only when the flag is set, so assertions catch order,
   * scope and export changes at once.
   */
  private fun SyncInfo.edges() = dependencyInfo.map { "${it.fromModuleName} -> ${it.toTarget.name} ${it.toTarget.scope}${if (it.toTarget.exported) " exported" else ""}" }

  @Test
  fun `export gives the modules, their dependencies and the library jars`() {
    val project = twoModuleProject(dir)
    val recorder = Recorder()
    IdeApi.create().openProject(project.toPath(), DefaultProblemReporter()).export(recorder)

    val structure = recorder.structure!!
    // Each module's holder comes first, followed by its source sets, so index 0 is the app holder
    // and indexes 4 and 5 are the lib source sets.
    assertEquals(listOf("//app", "//app.main", "//app.test", "//lib", "//lib.main", "//lib.test"), structure.modules.map { it.name })
    assertEquals(listOf("//app.main", "//app.test"), (structure.modules[0] as HolderModuleInfo).childModuleNames)
    val appMain = structure.modules[1] as SourceSetModuleInfo
    assertTrue(appMain.platformInfo is JvmPlatformInfo.AppModuleInfo)
    assertEquals(listOf("//app:app.jar"), appMain.taskInfoList.map { it.task })
    assertEquals(File(project, "app/build/libs/app.jar"), appMain.taskInfoList.single().outputFilePath)
    assertTrue((structure.modules[4] as SourceSetModuleInfo).platformInfo is JvmPlatformInfo.LibraryModuleInfo)
    assertTrue((structure.modules[5] as SourceSetModuleInfo).platformInfo is JvmPlatformInfo.JvmTestSuiteInfo)
    // The structure callback carries only module-to-module edges; library edges show up only in
    // the later sync info.
    assertEquals(listOf("//app.main -> //lib.main COMPILE", "//app.test -> //app.main COMPILE", "//lib.test -> //lib.main COMPILE"), structure.edges())

    val syncInfo = recorder.syncInfo!!
    // Library resolution adds edges after the structure callback, so the final sync info differs
    // from the partial one.
    assertFalse(recorder.same!!)
    assertEquals(structure.modules, syncInfo.modules)
    val libraries = listOf("com.example:mavlib:1.0", "com.example:transitive:2.0", "com.example:other:1.5")
    assertEquals(libraries.sorted(), syncInfo.libraries.map { it.name }.sorted())
    syncInfo.libraries.forEach { assertTrue(it.jarPath.isFile && it.jarPath in recorder.libraryFiles, it.toString()) }
    // Subtracting the structure edges as a set leaves only the library edges, in sync-info order.
    // For example, the transitive jar appears on //app.main even though //app.main never declared
    // it.
    val libraryEdges = syncInfo.edges() - structure.edges().toSet()
    assertEquals(
      listOf(
        "//lib.main -> com.example:other:1.5 COMPILE exported",
        "//app.main -> com.example:mavlib:1.0 COMPILE",
        "//app.main -> com.example:other:1.5 COMPILE",
        "//app.main -> com.example:transitive:2.0 COMPILE",
      ),
      libraryEdges,
    )
    assertTrue(File(project, "app/resolved.deps").isFile)
    // The project has no resolved.deps at first, so export has to generate it. It reports this as
    // a message, not an error.
    assertTrue(recorder.messages.any { "Resolved dependencies file missing for app. Generating a new one." in it }, recorder.messages.toString())
    assertEquals(emptyList<String>(), recorder.errors)
  }

  @Test
  fun `module kinds and dependency scopes follow the configuration`() {
    val project = File(dir, "proj")
    // The project-level Kotlin version (2.1.0) and app's own (2.0.21) differ so that both levels
    // can be checked separately.
    write(project, "project.lightbuild.yaml", "project: {name: p}\nmodules: [app, lib, odd]\nrepositories: []\nbuild: {kotlin: {version: 2.1.0}}")
    write(project, "app/lightbuild.yaml", """
      platform: jvm
      type: application
      mainClass: com.example.app.Main
      kotlin: {version: 2.0.21}
      dependencies:
        module:
          - //lib: {compile: public}
          - ":odd": {compile: "off"}
          - testFixtures(//lib): {runtime: "off"}
      tests:
        unit: {dependencies: {module: [//lib]}}
      """)
    write(project, "lib/lightbuild.yaml", "platform: jvm\ntype: library")
    write(project, "odd/lightbuild.yaml", "platform: cobol\ntype: library")
    val recorder = Recorder()
    SyncInfoParser().loadProject(project.toPath()).export(recorder)

    val syncInfo = recorder.syncInfo!!
    // With no repositories and no maven items, resolution adds nothing, so the final sync info
    // equals the partial one.
    assertTrue(recorder.same!!)
    // An unknown platform still gets a module entry, placed last, and an error message; export
    // does not abort.
    assertEquals(UnknownModuleInfo("//odd", File(project, "odd")), syncInfo.modules.last())
    assertEquals(listOf("Error: Module `//odd`: cannot find plugin for platform: `cobol` and type `library`"), recorder.errors)
    val app = syncInfo.modules.filterIsInstance<SourceSetModuleInfo>()
    val appMain = app.single { it.name == "//app.main" }
    val platform = appMain.platformInfo as JvmPlatformInfo.AppModuleInfo
    // The package name is the main class with its last segment dropped.
    assertEquals("com.example.app" to "com.example.app.Main", platform.packageName to platform.mainClass)
    // The language level keeps only the major and minor parts of 2.0.21.
    assertEquals("2.0", appMain.kotlinInfo!!.languageLevel)
    assertEquals("2.1.0", syncInfo.projectLevelKotlinInfo!!.compilerVersion)
    // A test suite of the extractor is a test source set of its own
    assertTrue(app.single { it.name == "//app.unit" }.platformInfo is JvmPlatformInfo.JvmTestSuiteInfo)
    // "compile: public" gives an exported COMPILE edge, "compile: off" leaves RUNTIME, and
    // "runtime: off" leaves PROVIDED. The unit suite tests main, so it gets an edge to //app.main
    // as well as its own //lib edge.
    assertEquals(
      listOf(
        "//app.main -> //lib.main COMPILE exported",
        "//app.main -> //odd.main RUNTIME",
        "//app.main -> //lib.testFixtures PROVIDED",
        "//app.test -> //app.main COMPILE",
        "//app.unit -> //app.main COMPILE",
        "//app.unit -> //lib.main COMPILE",
      ),
      syncInfo.edges().filter { it.startsWith("//app") },
    )

    // Without a project file there is nothing to open
    val none = Recorder()
    // A missing project file still ends in a sync info callback, with no modules and one error.
    SyncInfoParser().loadProject(File(dir, "none").toPath()).export(none)
    assertEquals(emptyList<Any>(), none.syncInfo!!.modules)
    assertTrue(none.errors.single().contains("Project configuration file not found"), none.errors.toString())
  }

  @Test
  fun `android modules export through the stand-in android plugin`() {
    val project = File(dir, "droid")
    write(project, "project.lightbuild.yaml", "project: {name: d}\nmodules: [app, lib]\nrepositories: []")
    write(project, "app/lightbuild.yaml", """
      platform: android
      type: application
      android:
        namespace: com.example.app
        applicationId: com.example.demo
        compileSdk: 35
        packaging: {debug: {}, release: {signing: key}}
      dependencies: {module: [//lib]}
      """)
    write(project, "lib/lightbuild.yaml", """
      platform: android
      type: library
      android: {namespace: com.example.lib, compileSdk: {version: {release: {apiLevel: 36, minorApiLevel: 1}}}}
      """)
    val recorder = Recorder()
    IdeApi.create().openProject(project.toPath(), DefaultProblemReporter()).export(recorder)

    assertEquals(emptyList<String>(), recorder.errors)
    val modules = recorder.syncInfo!!.modules.filterIsInstance<SourceSetModuleInfo>().associateBy { it.name }
    val app = modules.getValue("//app.main")
    val appInfo = app.platformInfo as AndroidPlatformInfo.AppModuleInfo
    // A plain compileSdk of 35 becomes the target string "android-35".
    assertEquals("com.example.demo" to "android-35", appInfo.applicationId to appInfo.sdkTargetHashString)
    // Profiles keep the order they are declared in, and only release, which has a signing entry,
    // is signed.
    assertEquals(listOf("debug" to false, "release" to true), app.taskInfoList.map { it.packagingProfile to it.isSigned })
    val lib = modules.getValue("//lib.main").platformInfo as AndroidPlatformInfo.LibraryModuleInfo
    // The nested form with apiLevel 36 and minorApiLevel 1 becomes "android-36.1".
    assertEquals("com.example.lib" to "android-36.1", lib.namespace to lib.sources.sdkTargetHashString)
    assertTrue(modules.getValue("//lib.test").platformInfo is AndroidTestSuiteInfo.HostTestInfo)
    val deviceTest = modules.getValue("//app.androidTest").platformInfo as AndroidTestSuiteInfo.DeviceTestInfo
    assertEquals(File(project, "app/src/androidTest"), deviceTest.sources.folder)
    // Each Android test source set has exactly one task: test maps to hostTest and androidTest
    // maps to deviceTest.
    assertEquals(listOf("//app:hostTest", "//app:deviceTest"), listOf("test", "androidTest").map { modules.getValue("//app.$it").taskInfoList.single().task })
  }
}
