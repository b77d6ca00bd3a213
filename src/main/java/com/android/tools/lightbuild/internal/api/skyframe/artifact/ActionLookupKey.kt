/*
 * Names one Skyframe node per module path, used for looking up its actions.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

import com.google.devtools.build.skyframe.SkyFunctionName
import com.google.devtools.build.skyframe.SkyKey

data class ActionLookupKey(val modulePath: String) : SkyKey {

  override fun functionName(): SkyFunctionName = FUNCTION_NAME

  companion object {
    /**
     * Hermetic, so its result depends only on declared dependencies.
     */
    val FUNCTION_NAME: SkyFunctionName = SkyFunctionName.createHermetic("ACTION_LOOKUP")
  }
}
