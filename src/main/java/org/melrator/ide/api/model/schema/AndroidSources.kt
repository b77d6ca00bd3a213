/*
 * Holds the locations of one Android module's source set, and kotlinx.serialization can save it,
 * with each File field written through FileAsStringSerializer. The primary constructor is private,
 * so code outside the class builds instances through the secondary constructor. That constructor
 * takes a root folder and resolves every fixed subpath (manifest, java, kotlin, res, assets and
 * the rest) beneath it. The companion factory chooses that root from a project directory and the
 * source-set name.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

/**
 * Names all of the input directories that belong to a single Android module, e.g. <i>src/main</i>.
 */
@Serializable
class AndroidSources private constructor(
  val name: String,
  val classesDirs: List<@Serializable(with = FileAsStringSerializer::class) File>,
  val sdkTargetHashString: String,
  @Serializable(with = FileAsStringSerializer::class)
  val folder: File,
  @Serializable(with = FileAsStringSerializer::class)
  val manifestFile: File,
  @Serializable(with = FileAsStringSerializer::class)
  val javaDirectories: File,
  @Serializable(with = FileAsStringSerializer::class)
  val kotlinDirectories: File,
  @Serializable(with = FileAsStringSerializer::class)
  val resourcesDirectories: File,
  @Serializable(with = FileAsStringSerializer::class)
  val resDirectories: File,
  @Serializable(with = FileAsStringSerializer::class)
  val assetsDirectories: File,
  @Serializable(with = FileAsStringSerializer::class)
  val jniLibsDirectories: File,
  @Serializable(with = FileAsStringSerializer::class)
  val shadersDirectories: File,
  @Serializable(with = FileAsStringSerializer::class)
  val baselineProfileDirectories: File,
  @Serializable(with = FileAsStringSerializer::class)
  val keepRulesDirectories: File,
  @Serializable(with = FileAsStringSerializer::class)
  val aarKeepRulesDirectories: File,
  val featurePluginsDirectories: List<SourceFolder>,
) {
  /** Derives each directory from the standard layout under [folder]. */
  constructor(
    name: String,
    classesDirs: List<File>,
    sdkTargetHashString: String,
    folder: File,
    featurePluginsSources: List<SourceFolder>,
  ) : this(
    name,
    classesDirs,
    sdkTargetHashString,
    folder,
    /* manifestFile= */ folder.resolve("AndroidManifest.xml"),
    /* javaDirectories= */ folder.resolve("java"),
    /* kotlinDirectories= */ folder.resolve("kotlin"),
    /* resourcesDirectories= */ folder.resolve("resources"),
    /* resDirectories= */ folder.resolve("res"),
    /* assetsDirectories= */ folder.resolve("assets"),
    /* jniLibsDirectories= */ folder.resolve("jniLibs"),
    /* shadersDirectories= */ folder.resolve("shaders"),
    /* baselineProfileDirectories= */ folder.resolve("baseline"),
    /* keepRulesDirectories= */ folder.resolve("keep"),
    /* aarKeepRulesDirectories= */ folder.resolve("aar"),
    featurePluginsSources,
  )

  /**
   * Keeps test setups on the same src/<name> layout the build uses, without each test resolving
   * paths itself.
   */
  companion object {
    /** Builds sources rooted at <i>root/src/name</i>. */
    fun forTest(
      name: String,
      classesDirs: List<File>,
      sdkTargetHashString: String,
      root: File,
      featurePluginsSources: List<SourceFolder>,
    ): AndroidSources {
      // Goes through the secondary constructor, so every path is derived. For root /tmp/p and name
      // "main", folder becomes /tmp/p/src/main, manifestFile becomes
      // /tmp/p/src/main/AndroidManifest.xml and javaDirectories becomes /tmp/p/src/main/java.
      return AndroidSources(
        name,
        classesDirs,
        sdkTargetHashString,
        root.resolve("src").resolve(name),
        featurePluginsSources,
      )
    }
  }
}
