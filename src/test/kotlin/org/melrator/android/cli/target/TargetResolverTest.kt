/*
 * Tests turning target strings typed on a command line into TargetAddress values, relative to a
 * workspace root and the current folder. They also check expansion of wildcards into module lists
 * and rejection of addresses that leave the workspace or name no module. A folder counts as a
 * module when it holds lightbuild.yaml, which the module helper writes empty. The last test drives
 * TargetAddressParser alone, without touching the file system.
 */
package org.melrator.android.cli.target

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TargetResolverTest {
  @TempDir lateinit var root: File

  /**
   * Creates the folder and an empty lightbuild.yaml, which is enough to mark it as a module.
   */
  private fun module(path: String) = File(root, path).apply { mkdirs(); File(this, "lightbuild.yaml").writeText("") }

  /**
   * Returns the message of the IllegalArgumentException that resolve must throw; the current
   * folder defaults to the root.
   */
  private fun error(target: String?, cwd: File = root): String =
    assertThrows(IllegalArgumentException::class.java) { TargetResolver.resolve(target, cwd, root) }.message!!

  @Test
  fun `resolves each target form from the root and from a module`() {
    val app = module("app")
    module("libs/core")
    module("libs/ui")
    fun resolve(target: String?, cwd: File = root) = TargetResolver.resolve(target, cwd, root)

    assertEquals(TargetAddress.Module("app"), resolve("app"))
    // A leading "//" counts from the workspace root, whatever the current folder is.
    assertEquals(TargetAddress.SubTarget("app", "debug"), resolve("//app:debug", File(root, "libs")))
    // Inside a module, ":debug" and "./:debug" both name a subtarget of that module.
    assertEquals(TargetAddress.SubTarget("app", "debug"), resolve(":debug", app))
    assertEquals(TargetAddress.SubTarget("app", "debug"), resolve("./:debug", app))
    // A name after the colon ending in ".apk" becomes an explicit artifact of kind APK rather than
    // a subtarget.
    assertEquals(TargetAddress.ExplicitArtifact("app", "app-debug.apk", ArtifactKind.APK), resolve("app:app-debug.apk"))
    // A path into src/test marks a test source file, whose canonical target is the module's
    // hostTest.
    assertEquals(TargetAddress.SourceFile("app", "src/test/A.kt", true), resolve("app/src/test/A.kt"))
    assertEquals("app:hostTest", resolve("src/test/A.kt", app).getCanonicalTarget())
    assertEquals(TargetAddress.Wildcard("libs"), resolve("libs/..."))
    // No target, or "//...", at the root means every module; no target inside a module means that
    // module.
    assertEquals(TargetAddress.Wildcard(""), resolve(null))
    assertEquals(TargetAddress.Wildcard(""), resolve("//..."))
    assertEquals(TargetAddress.Module("app"), resolve(null, app))

    // Wildcards expand to the modules below, sorted, skipping build output and hidden folders
    module("libs/core/build/gen")
    module("libs/.hidden")
    // Expansion is sorted and skips build output (libs/core/build/gen) and hidden folders
    // (libs/.hidden).
    assertEquals(
      listOf("libs/core", "libs/ui"),
      TargetResolver.expand(resolve("libs/..."), root).map { it.modulePath },
    )
    // Expanding a target that is not a wildcard returns it alone.
    assertEquals(listOf(TargetAddress.Module("app")), TargetResolver.expand(resolve("app"), root))
    assertEquals(listOf("app", "libs/core", "libs/ui"), TargetResolver.expandWildcard(TargetAddress.Wildcard(""), root).map { it.modulePath })

    // A subtarget or an existing folder may be a target, while an option starting with "--" or a
    // bare file name is not.
    assertTrue(TargetResolver.isTargetCandidate("app:debug", root, root))
    assertTrue(TargetResolver.isTargetCandidate("libs", root, root))
    assertFalse(TargetResolver.isTargetCandidate("--debug", root, root))
    assertFalse(TargetResolver.isTargetCandidate("Foo.kt", root, root))
  }

  @Test
  fun `rejects targets outside the workspace or not naming a module`() {
    module("libs/core")
    // docs exists but has no lightbuild.yaml.
    File(root, "docs").mkdirs()
    assertEquals("Parent traversal '..' is not supported in target '../x'.", error("../x"))
    // Drive-letter paths count as absolute too.
    assertTrue(error("/abs/app").startsWith("Absolute filesystem paths are not supported as targets ('/abs/app')."))
    assertTrue(error("C:/repo/app").startsWith("Absolute filesystem paths are not supported"))
    // An absolute path inside the workspace comes with a hint spelling it as a "//" target.
    assertTrue(error("${root.absolutePath}/libs/core").endsWith("Did you mean '//libs/core'?"))
    assertTrue(error(":debug").startsWith("In-module target shorthand ':debug' cannot be used at the workspace root."))
    assertEquals("Module directory 'nope' does not exist.", error("nope"))
    assertEquals("Directory 'docs' is not a Lightbuild module (missing 'lightbuild.yaml').", error("docs"))
    // A folder that only holds modules below it gets a hint to use the wildcard form.
    assertTrue(error("libs").endsWith("Did you mean '//libs/...' to target all submodules?"))
    // A wildcard under a folder containing no modules is an error rather than an empty list.
    assertTrue(
      assertThrows(IllegalArgumentException::class.java) { TargetResolver.expandWildcard(TargetAddress.Wildcard("docs"), root) }
        .message!!.startsWith("No Lightbuild modules containing 'lightbuild.yaml' were found under 'docs/...'"),
    )
  }

  @Test
  fun `parser keeps drive letters and refuses malformed addresses`() {
    // The colon after a drive letter is not read as the target separator, and backslashes become
    // forward slashes.
    assertEquals(TargetAddress.SubTarget("C:/a", "t"), TargetAddressParser.parse("C:/a:t"))
    assertEquals(TargetAddress.SubTarget("C:/a/b", "t"), TargetAddressParser.parse("C:\\a\\b:t"))
    assertEquals(TargetAddress.Module("C:/a"), TargetAddressParser.parse("C:/a"))
    assertEquals(TargetAddress.SubTarget("a", "b"), TargetAddressParser.parse("a:b"))
    // ".:t" parses to an empty module path.
    assertEquals(TargetAddress.SubTarget("", "t"), TargetAddressParser.parse(".:t"))
    assertEquals(TargetAddress.SourceFile("lib", "src/androidTest/A.java", true), TargetAddressParser.parse("lib/src/androidTest/A.java"))
    // Sources under androidTest map to the module's deviceTest.
    assertEquals("lib:deviceTest", TargetAddressParser.parse("lib/src/androidTest/A.java").getCanonicalTarget())
    // A source path given without a module prefix has "..." as its canonical target.
    assertEquals("...", TargetAddressParser.parse("src/main/A.kt").getCanonicalTarget())
    // Each malformed string must throw, and it is passed as the assertion message so a failure
    // names it.
    for (bad in listOf(" ", "./app", "//app", "a//b", "a/../b", "app:", "app:x/y", "a b")) {
      assertThrows(IllegalArgumentException::class.java, { TargetAddressParser.parse(bad) }, bad)
    }
  }
}
