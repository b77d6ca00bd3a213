/*
 * Helpers that build a Mordant-backed LumeTerminal and, for styled interactive output, register a
 * JVM shutdown hook that restores the cursor.
 */
package com.android.tools.lightbuild.private_.api

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal

/**
 * Plain mode drops ANSI styling and hyperlinks entirely; otherwise output uses the 256-colour
 * level.
 */
fun createLumeTerminal(plain: Boolean): LumeTerminal =
  MordantLumeTerminal(Terminal(if (plain) AnsiLevel.NONE else AnsiLevel.ANSI256, hyperlinks = !plain))

fun LumeTerminal.addCursorResetShutdownHook(plain: Boolean = false) {
  if (!plain && info.outputInteractive) {
    // Make the cursor visible again when the process exits.
    Runtime.getRuntime().addShutdownHook(Thread {
      print("\u001b[?25h")
      System.out.flush()
    })
  }
}
