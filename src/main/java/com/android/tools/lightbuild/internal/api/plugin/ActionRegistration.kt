package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.skyframe.artifact.Artifacts

/** Interface for functional plugin components that register actions with the build system. */
interface ActionRegistration {
  /**
   * Registers an action for given module with respect to the particular capability.
   *
   * @param module represents a single module being processed.
   * @param artifacts the artifacts available to the module.
   */
  fun registerAction(module: Module, artifacts: Artifacts)
}
