package com.android.tools.lightbuild.private_.api

/**
 * Controls the lifecycle of the light build daemon.
 */
interface DaemonLifecycleController {
  /** Signals the daemon to shut down. */
  fun shutdown()
}
