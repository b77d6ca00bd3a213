/*
 * Implements the terminal abstraction on top of a Mordant Terminal. The capability flags read the
 * terminal's current info on every access. Printing dispatches on message type, so styled text and
 * tables go through the Mordant conversions. A progress display is offered only when the terminal
 * is interactive.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.LumeText
import com.android.tools.lightbuild.private_.api.progress.LumeProgress
import com.android.tools.lightbuild.private_.api.progress.MordantLumeProgress
import com.github.ajalt.mordant.rendering.Widget
import com.github.ajalt.mordant.terminal.Terminal

internal class MordantLumeTerminal(internal val terminal: Terminal) : LumeTerminal {
  override val info: LumeTerminalInfo = object : LumeTerminalInfo {
    override val interactive: Boolean get() = terminal.info.interactive
    override val outputInteractive: Boolean get() = terminal.info.outputInteractive
  }

  override fun println(message: Any?) {
    when (message) {
      is LumeText -> terminal.println(message.toMordant())
      is LumeTable -> printUnbounded(message.toMordant())
      else -> terminal.println(message)
    }
  }

  override fun createProgress(): LumeProgress? {
    return if (terminal.info.interactive) {
      MordantLumeProgress(terminal)
    } else {
      null
    }
  }

  // Widens the terminal while printing so the widget isn't wrapped, then restores the width.
  private fun printUnbounded(widget: Widget) {
    val width = terminal.info.width
    try {
      terminal.info.width = 10000
      terminal.println(widget)
    } finally {
      // Restoring in finally keeps the original width even if printing throws.
      terminal.info.width = width
    }
  }
}
