package com.android.tools.lightbuild.private_.api

/** Either a plugin specified in {@link LightType#plugins} or an automatically added platform plugin. */
sealed interface ResolvedPlugin {
    /**
     * Stable identifier of the plugin, whether it was listed explicitly or added for the platform.
     */
    val id: String
}
