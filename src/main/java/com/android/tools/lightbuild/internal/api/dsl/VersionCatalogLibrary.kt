/*
 * Describes a catalog library, where coordinateString joins group, name and version with colons,
 * giving group:name when version is null.
 */
package com.android.tools.lightbuild.internal.api.dsl

interface VersionCatalogLibrary {
    val module: String
    val group: String
    val name: String
    val version: String?
    val coordinateString: String
        get() = if (version != null) "$group:$name:$version" else "$group:$name"
}
