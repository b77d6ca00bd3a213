/*
 * Exposes two flags describing whether the terminal and its output are interactive.
 */
package com.android.tools.lightbuild.private_.api

interface LumeTerminalInfo {
  val interactive: Boolean
  val outputInteractive: Boolean
}
