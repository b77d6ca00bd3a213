@file:JvmName("PluginMetadataKt")

package com.android.tools.lightbuild.internal.api.plugin

/** Finds a source set by name, and returns null if not found. */
fun PluginMetadata.getSourceSet(name: String): SourceSetType? {
  // Returns the first match in declaration order, so a later source set with a duplicate name is
  // never found.
  return sourceSetTypes.find { it.name == name }
}

/** Finds a source set by name, and returns null if not found. */
fun FeatureMetadata.getSourceSet(name: String): SourceSetType? {
  return sourceSetTypes.find { it.name == name }
}
