/*
 * Keys a project-loading Skyframe node by directory and schema-validation flag; as a data class,
 * keys differing only in that flag count as separate nodes.
 */
package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.flags.Flags
import com.google.devtools.build.skyframe.SkyFunctionName
import com.google.devtools.build.skyframe.SkyKey

/**
 * Identifies a single project in the Skyframe graph.
 */
data class ProjectKey(
    val projectDir: String,
    val skipSchemaValidation: Boolean = Flags.skipSchemaValidation,
) : SkyKey {

    override fun functionName(): SkyFunctionName = FUNCTION_NAME

    companion object {
        /**
         * Every ProjectKey returns this one name, so all of them go to the same loader function.
         */
        val FUNCTION_NAME: SkyFunctionName = SkyFunctionName.createHermetic("PROJECT_LOADER")
    }
}
