/*
 * Keys a configured-target computation by its target path, which the init block splits into module
 * path and target name; every key returns the same function name.
 */
package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.google.devtools.build.skyframe.SkyFunctionName
import com.google.devtools.build.skyframe.SkyKey

/**
 * SkyKey for configured target analysis.
 *
 * [modulePath] and [targetName] are parsed from [targetPath].
 */
data class ConfiguredTargetKey(
  val targetPath: String, // "module-path:target-name"
) : SkyKey {
  /**
   * These are not constructor properties, so the data class equals and hashCode compare only
   * targetPath.
   */
  val modulePath: String
  val targetName: String

  init {
    val (mp, tn) = LumePaths.parseTargetPath(targetPath)
    modulePath = mp
    targetName = tn
  }

  override fun functionName(): SkyFunctionName = FUNCTION_NAME

  companion object {
    val FUNCTION_NAME: SkyFunctionName = SkyFunctionName.createHermetic("CONFIGURED_TARGET")
  }
}
