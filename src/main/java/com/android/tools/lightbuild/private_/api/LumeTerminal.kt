/*
 * Abstracts terminal output: printing messages, reporting capabilities, and optionally creating a
 * progress display.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.private_.api.progress.LumeProgress

interface LumeTerminal {
  val info: LumeTerminalInfo
  fun println(message: Any? = "")
  fun createProgress(): LumeProgress? = null
}
