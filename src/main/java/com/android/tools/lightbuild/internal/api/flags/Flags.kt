package com.android.tools.lightbuild.internal.api.flags

/** API flags for feature control. */
internal object Flags {
  /**
   * Checks if schema validation should be skipped.
   *
   * True when the `LIGHTBUILD_SKIP_SCHEMA_VALIDATION` environment variable or system property is
   * set to "true".
   */
  val skipSchemaValidation: Boolean
    get() =
      System.getenv("LIGHTBUILD_SKIP_SCHEMA_VALIDATION") == "true" ||
        System.getProperty("LIGHTBUILD_SKIP_SCHEMA_VALIDATION") == "true"
}
