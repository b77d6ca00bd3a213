package com.android.tools.lightbuild.private_.api

/** An automatically resolved plugin not specified in {@link LightType#plugins}. */
data class ResolvedPlatformPlugin(
    override val id: String,
) : ResolvedPlugin
