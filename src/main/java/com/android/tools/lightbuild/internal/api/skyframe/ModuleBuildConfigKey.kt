/*
 * Keys a module's build configuration by module path and schema-validation flag under a hermetic
 * function name. The flag defaults to Flags.skipSchemaValidation at construction, and as a
 * data-class field it takes part in equality, so keys that differ only in it are distinct.
 */
package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.flags.Flags
import com.google.devtools.build.skyframe.SkyFunctionName
import com.google.devtools.build.skyframe.SkyKey

/** SkyKey for per-module build configuration. */
data class ModuleBuildConfigKey(
  val modulePath: String,
  val skipSchemaValidation: Boolean = Flags.skipSchemaValidation,
) : SkyKey {
  override fun functionName(): SkyFunctionName = FUNCTION_NAME

  companion object {
    val FUNCTION_NAME: SkyFunctionName = SkyFunctionName.createHermetic("MODULE_BUILD_CONFIG")
  }
}
