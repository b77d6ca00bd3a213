/*
 * Carries an optional Lume version, null by default, for the LumeInfo interface.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

data class LumeInfo(
    override val version: String? = null,
) : com.android.tools.lightbuild.internal.api.dsl.LumeInfo
