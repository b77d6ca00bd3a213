package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.LumeConstants
import kotlinx.serialization.Serializable

/** Describes how to set up a capability in configuration phase. */
@Serializable
data class CapabilityType(
  /** Name of the capability implementation class. */
  val implementationClass: String,

  /** Target definitions of the capability, keyed by target name. */
  val targets: Map<String, Target> = emptyMap(),

  /**
   * Name of dependency extractor implementation class.
   *
   * Null when the capability has no dependency extractor.
   */
  val dependencyExtractorClass: String? = null,

  /** Name of the skyframe capability implementation class. */
  val skyframeImplementationClass: String,
) {
  /** Returns the skyframe or the regular implementation class name, depending on [useSkyframe]. */
  fun getPluginClass(useSkyframe: Boolean = LumeConstants.isSkyframeEnabled()) =
    if (useSkyframe) skyframeImplementationClass else implementationClass
}
