/*
 * Module settings: optional group and version, required platform and type, and a feature list that
 * defaults to empty; kotlin has no override, so it is reachable only through this class.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig

data class LumeModuleConfig(
    override val group: String? = null,
    override val version: String? = null,
    override val platform: String,
    override val type: String,
    val kotlin: KotlinInfo? = null,
    override val optionalFeatures: List<String> = emptyList(),
) : ModuleConfig
