/*
 * Identifies a configured module to Skyframe by its path; equal paths give equal keys, all
 * evaluated by the hermetic CONFIGURED_MODULE function.
 */
package com.android.tools.lightbuild.internal.api.skyframe

import com.google.devtools.build.skyframe.SkyFunctionName
import com.google.devtools.build.skyframe.SkyKey

data class ConfiguredModuleKey(val modulePath: String) : SkyKey {
    override fun functionName(): SkyFunctionName = FUNCTION_NAME

    companion object {
        val FUNCTION_NAME: SkyFunctionName = SkyFunctionName.createHermetic("CONFIGURED_MODULE")
    }
}
