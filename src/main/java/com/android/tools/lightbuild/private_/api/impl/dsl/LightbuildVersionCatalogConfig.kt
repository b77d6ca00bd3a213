/*
 * Holds a version catalog as two string-keyed maps, one of version strings and one of library
 * entries, both empty by default.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

import com.android.tools.lightbuild.internal.api.dsl.VersionCatalogConfig
import com.android.tools.lightbuild.internal.api.dsl.VersionCatalogLibrary

data class LightbuildVersionCatalogConfig(
    override val versions: Map<String, String> = emptyMap(),
    override val libraries: Map<String, VersionCatalogLibrary> = emptyMap(),
) : VersionCatalogConfig
