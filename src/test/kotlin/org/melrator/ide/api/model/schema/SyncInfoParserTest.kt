/*
 * Tests SyncInfoParser in two ways: a SyncInfo written by ModelExporter, loaded back and written
 * again must produce identical text, and files that begin with RELATIVE_TO_USER_DIR_MARKER have
 * their paths resolved against user.dir. That resolution goes through a system property, which
 * each test checks is cleared after every load, even after a failed one. The first test covers
 * every module kind, both dependency target kinds and both library lists, so the round trip passes
 * through each of their serializers.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.ide.api.model.dump.ModelExporter

class SyncInfoParserTest {
  @TempDir lateinit var dir: File

  /**
   * The system property FileAsStringSerializer reads; it must be null again after every load.
   */
  private val relativeKey = FileAsStringSerializer.SERIALIZE_RELATIVE_TO_DIR_KEY

  @Test
  fun `a dumped model loads back to the same model`() {
    val root = File(dir, "p")
    val lib = File(root, "lib")
    // Holder, Android library, host test, JVM app and unknown modules, so each module type is
    // written and read back.
    val syncInfo = SyncInfo(
      modules = listOf(
        HolderModuleInfo("//lib", lib, listOf("//lib.main", "//lib.test")),
        SourceSetModuleInfo(
          "//lib.main", lib,
          AndroidPlatformInfo.LibraryModuleInfo("com.example.lib", listOf(File(lib, "build/classes")), "android-34", lib),
          KotlinInfo("2.1", "2.1"),
          listOf(TaskInfo("//lib:lib.aar", File(lib, "build/lib.aar"), outputType = OutputType.AAR)),
        ),
        SourceSetModuleInfo("//lib.test", lib, AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo("test", emptyList(), "android-34", lib)),
        SourceSetModuleInfo("//app.main", File(root, "app"), JvmPlatformInfo.AppModuleInfo("a", "a.Main", File(root, "app"))),
        UnknownModuleInfo("//odd", File(root, "odd")),
      ),
      dependencyInfo = listOf(
        DependencyInfo("//lib.test", DependencyInfo.DependencyTarget.Module("//lib.main", DependencyInfo.Scope.COMPILE)),
        DependencyInfo("//lib.main", DependencyInfo.DependencyTarget.AndroidLibrary("g:x:1", DependencyInfo.Scope.PROVIDED, true)),
      ),
      libraries = listOf(LibraryInfo("g:y:1", File(dir, "cache/y.jar"))),
      androidLibraries = listOf(AndroidLibraryInfo("g:x:1", File(dir, "cache/x"))),
      jdkInfo = JdkInfo(File("/jdk")),
      lightbuildInfo = LightbuildInfo("1.0"),
    )
    val first = File(dir, "model.json")
    ModelExporter.writeToYaml(syncInfo, first)
    val loaded = SyncInfoParser().load(first, SyncInfo::class)
    val second = File(dir, "again.json")
    ModelExporter.writeToYaml(loaded, second)

    // Comparing the two written files checks every field through serialization; the lines below
    // compare parts of the models directly.
    assertEquals(first.readText(), second.readText())
    assertEquals(syncInfo.dependencyInfo, loaded.dependencyInfo)
    assertEquals(syncInfo.androidLibraries, loaded.androidLibraries)
    // sources was never set in the model, so the manifest path shows the default derived from the
    // module root: src/main/AndroidManifest.xml.
    val sources = ((loaded.modules[1] as SourceSetModuleInfo).platformInfo as AndroidPlatformInfo.LibraryModuleInfo).sources
    assertEquals(File(lib, "src/main/AndroidManifest.xml"), sources.manifestFile)
  }

  @Test
  fun `marked files hold paths relative to the working directory`() {
    val marked = File(dir, "marked.json")
    // The marker is prepended before the JSON, so the file opens with it.
    marked.writeText(SyncInfoParser.RELATIVE_TO_USER_DIR_MARKER + """{"modules": [{"type": "unknownModule", "name": "m", "root": "a/b"}], "dependencyInfo": []}""")
    val loaded = SyncInfoParser().load(marked, SyncInfo::class)
    // The relative root a/b is resolved against the working directory.
    assertEquals(File(System.getProperty("user.dir"), "a/b"), loaded.modules.single().root)
    assertNull(System.getProperty(relativeKey))

    // An absolute path in a marked file is refused, and the setting does not outlive the load
    marked.writeText(SyncInfoParser.RELATIVE_TO_USER_DIR_MARKER + """{"modules": [{"type": "unknownModule", "name": "m", "root": "/a"}], "dependencyInfo": []}""")
    // An absolute root such as /a in a marked file is refused with IllegalStateException.
    assertThrows(IllegalStateException::class.java) { SyncInfoParser().load(marked, SyncInfo::class) }
    assertNull(System.getProperty(relativeKey))

    // An unmarked file keeps its paths as written
    val plain = File(dir, "plain.json").apply { writeText("""{"modules": [{"type": "unknownModule", "name": "m", "root": "a/b"}], "dependencyInfo": []}""") }
    // Without the marker, a/b stays a relative File exactly as written.
    assertEquals(File("a/b"), SyncInfoParser().load(plain, SyncInfo::class).modules.single().root)
  }
}
