/*
 * Holds a serializable feature capability's class names and picks which implementation class to
 * load, depending on whether skyframe mode is requested.
 */
package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.LumeConstants
import kotlinx.serialization.Serializable

@Serializable
data class FeatureCapabilityType(
    val implementationClass: String,
    val sources: FeatureSources? = null,
    val dependencyExtractorClass: String? = null,
    val skyframeImplementationClass: String
) {
    /**
     * When no argument is passed, the default is read from LumeConstants at each call.
     */
    fun getPluginClass(useSkyframe: Boolean = LumeConstants.isSkyframeEnabled()): String =
        if (useSkyframe)
            skyframeImplementationClass
        else
            implementationClass
}
