package com.android.tools.lightbuild.internal.api

/** Constants and global switches of this Lightbuild release. */
object LumeConstants {
  /**
   * Refers to LightbuildVersion.CURRENT, so the two can never disagree.
   */
  val CURRENT_LIGHTBUILD_VERSION: LightbuildVersion = LightbuildVersion.CURRENT

  /**
   * True when the `LIGHTBUILD_ENABLE_SKYFRAME` environment variable or system property is set to
   * "true"; read on each call.
   */
  fun isSkyframeEnabled(): Boolean =
    System.getenv("LIGHTBUILD_ENABLE_SKYFRAME") == "true" ||
      System.getProperty("LIGHTBUILD_ENABLE_SKYFRAME") == "true"
}
