/*
 * Names the Skyframe node that runs one action, keyed by module path and action id.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

import com.google.devtools.build.skyframe.SkyFunctionName
import com.google.devtools.build.skyframe.SkyKey

data class ActionKey(val modulePath: String, val actionId: String) : SkyKey {
  override fun functionName(): SkyFunctionName = FUNCTION_NAME

  companion object {
    /**
     * Non-hermetic: its result may depend on state outside declared dependencies.
     */
    val FUNCTION_NAME: SkyFunctionName = SkyFunctionName.createNonHermetic("ACTION_EXECUTION")
  }
}
