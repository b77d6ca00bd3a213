/*
 * Maps keys to version strings and to catalog library definitions.
 */
package com.android.tools.lightbuild.internal.api.dsl

interface VersionCatalogConfig {
    val versions: Map<String, String>
    val libraries: Map<String, VersionCatalogLibrary>
}
