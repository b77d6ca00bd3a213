/*
 * Describes one catalog library by group, name and optional version, convertible from and to a
 * colon-joined module string.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

import com.android.tools.lightbuild.internal.api.dsl.VersionCatalogLibrary

data class LightbuildVersionCatalogLibrary(
    override val group: String,
    override val name: String,
    override val version: String? = null
) : VersionCatalogLibrary {

    override val module: String
        get() = "$group:$name"

    /**
     * Splits at the first colon, so "a:b:c" gives group "a" and name "b:c", and module rebuilds
     * "a:b:c"; with no colon, both group and name get the whole string.
     */
    @Suppress("unused")
    constructor(module: String, version: String?) : this(
        module.substringBefore(':'),
        module.substringAfter(':'),
        version,
    )
}
