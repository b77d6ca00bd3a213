package com.android.tools.lightbuild.private_.api

/**
 * Public accessor for the Lume daemon controller.
 */
object Lume {
  /**
   * Holds one controller at a time; null until a controller is registered.
   */
  private var daemonController: DaemonLifecycleController? = null

  fun registerDaemon(controller: DaemonLifecycleController) {
    // A later registration replaces the previous controller without notice.
    this.daemonController = controller
  }

  /**
   * Access the daemon controller to query state. Returns null if no
   * daemon controller has been registered.
   */
  fun getDaemon(): DaemonLifecycleController? = daemonController
}
