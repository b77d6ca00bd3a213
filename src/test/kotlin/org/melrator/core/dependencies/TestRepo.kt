package org.melrator.core.dependencies

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.melrator.core.dependencies.model.MavenRepository

/** A zip archive holding [entries] (name to content). */
internal fun zip(entries: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
  ZipOutputStream(bytes).use { z -> entries.forEach { (name, data) -> z.putNextEntry(ZipEntry(name)); z.write(data) } }
}.toByteArray()

/** A `<dependency>` element for `g:a[:v]` with [extra] elements inside. */
internal fun dep(gav: String, extra: String = ""): String {
  // Parts are group, artifact and optional version; without a version the dependency relies on
  // managed versions.
  val p = gav.split(":")
  return "<dependency><groupId>${p[0]}</groupId><artifactId>${p[1]}</artifactId>" +
    (if (p.size > 2) "<version>${p[2]}</version>" else "") + "$extra</dependency>"
}

/** A `<dependencies>` block of [gavs]. */
internal fun deps(vararg gavs: String): String = gavs.joinToString("", "<dependencies>", "</dependencies>") { dep(it) }

/** A Maven-layout repository under [root], reached through a `file:` url. */
internal class TestRepo(val root: File) {
  /**
   * Reached through the file: URI of root, as a remote repository would be.
   */
  val repository = MavenRepository("local", root.toURI().toString())

  /**
   * Publishes `g:a:v`: its POM with [body] inside and, unless [packaging] is `pom`, an archive of
   * that extension ([archive], or a zip naming the artifact). [fileVersion] names the files.
   */
  fun publish(gav: String, body: String = "", packaging: String = "jar", fileVersion: String? = null, archive: ByteArray? = null): File {
    // Needs at least three colon-separated parts; further parts are ignored.
    val (g, a, v) = gav.split(":")
    // Group dots become directories, as in the Maven layout.
    val dir = File(root, "${g.replace('.', '/')}/$a/$v").apply { mkdirs() }
    // fileVersion lets files carry a name other than the directory's version, as snapshots do.
    val base = "$a-${fileVersion ?: v}"
    File(dir, "$base.pom").writeText(
      "<project><modelVersion>4.0.0</modelVersion><groupId>$g</groupId><artifactId>$a</artifactId>" +
        "<version>$v</version><packaging>$packaging</packaging>$body</project>"
    )
    // The default archive holds the artifact and version as text, so each publication hashes
    // differently.
    if (packaging != "pom") File(dir, "$base.$packaging").writeBytes(archive ?: zip(mapOf("$a.txt" to "$a $v".toByteArray())))
    return dir
  }

  /**
   * Parent directories are created and the text is trimIndent'ed.
   */
  fun write(path: String, text: String): File = File(root, path).apply { parentFile.mkdirs(); writeText(text.trimIndent()) }
}
