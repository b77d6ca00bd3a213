package com.android.tools.lightbuild.private_.api

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Writes [text] to [path] under [dir], creating parent directories. */
internal fun write(dir: File, path: String, text: String): File =
  File(dir, path).apply { parentFile.mkdirs(); writeText(text.trimIndent() + "\n") }

/** Adds `g:a:v` to a Maven-layout repository: its POM (with [body] inside) and, for jars, a jar. */
internal fun mavenArtifact(repo: File, g: String, a: String, v: String, body: String = "", packaging: String = "jar") {
  // Dots in the group become directories, e.g. com.example:mavlib:1.0 -> com/example/mavlib/1.0.
  val dir = File(repo, "${g.replace('.', '/')}/$a/$v")
  write(dir, "$a-$v.pom", "<project><modelVersion>4.0.0</modelVersion><groupId>$g</groupId><artifactId>$a</artifactId>" +
    "<version>$v</version><packaging>$packaging</packaging>$body</project>")
  if (packaging == "jar") {
    // The jar's one entry holds the version, so jars of different versions differ in bytes and
    // checksum.
    ZipOutputStream(File(dir, "$a-$v.jar").outputStream()).use { it.putNextEntry(ZipEntry("$a.txt")); it.write(v.toByteArray()) }
  }
}

/**
 * A project in `root/proj` using the local repository `root/repo`: module `app` depends on module
 * `lib` and on `com.example:mavlib:1.0`, whose parent POM sets the version of its transitive
 * dependency `com.example:transitive`; `lib` exports `com.example:other:1.5`.
 */
internal fun twoModuleProject(root: File): File {
  val repo = File(root, "repo")
  // Packaging `pom` means no jar is written; this POM only supplies the trans.version property.
  mavenArtifact(repo, "com.example", "parent", "1", "<properties><trans.version>2.0</trans.version></properties>", "pom")
  mavenArtifact(repo, "com.example", "transitive", "2.0")
  mavenArtifact(repo, "com.example", "other", "1.5")
  mavenArtifact(
    repo, "com.example", "mavlib", "1.0",
    "<parent><groupId>com.example</groupId><artifactId>parent</artifactId><version>1</version></parent>" +
      "<dependencies><dependency><groupId>com.example</groupId><artifactId>transitive</artifactId>" +
      "<version>\${trans.version}</version></dependency></dependencies>",
  )
  val proj = File(root, "proj")
  write(proj, "project.lightbuild.yaml", "project: {name: demo}\nmodules: [app, lib]\nrepositories: [../repo]")
  write(proj, "app/lightbuild.yaml", """
    platform: jvm
    type: application
    dependencies:
      module: [//lib]
      maven: [com.example:mavlib:1.0]
    """)
  write(proj, "lib/lightbuild.yaml", """
    platform: jvm
    type: library
    dependencies:
      maven:
        - com.example:other:1.5: {compile: public}
    """)
  return proj
}

/** A terminal that keeps the printed lines. */
internal class RecordingTerminal : LumeTerminal {
  val lines = mutableListOf<String>()
  override val info = object : LumeTerminalInfo {
    override val interactive = false
    override val outputInteractive = false
  }

  override fun println(message: Any?) {
    // A null message is recorded as the string "null".
    lines += message.toString()
  }
}
