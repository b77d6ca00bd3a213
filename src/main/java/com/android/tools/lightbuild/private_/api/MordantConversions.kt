/*
 * Converts styled text, colors and tables into Mordant terminal values. Text becomes one string by
 * joining its spans, each colored span styled by the matching Mordant color. Tables become Mordant
 * table widgets, with the headers as the header row and each row as a body row.
 */
@file:JvmName("LumeTerminalKt")

package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.LumeColor
import com.android.tools.lightbuild.internal.api.LumeSpan
import com.android.tools.lightbuild.internal.api.LumeText
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.table.Table
import com.github.ajalt.mordant.table.table

internal fun LumeText.toMordant(): String {
  return spans.joinToString(separator = "") { it.toMordant() }
}

internal fun LumeTable.toMordant(): Table {
  return table {
    header { row(*headers.toTypedArray()) }
    body { rows.forEach { row(*it.toTypedArray()) } }
  }
}

private fun LumeColor.toMordant(): TextColors {
  return when (this) {
    LumeColor.RED -> TextColors.red
    LumeColor.GREEN -> TextColors.green
    LumeColor.YELLOW -> TextColors.yellow
    LumeColor.BLUE -> TextColors.blue
    LumeColor.MAGENTA -> TextColors.magenta
    LumeColor.CYAN -> TextColors.cyan
    LumeColor.GRAY -> TextColors.gray
  }
}

private fun LumeSpan.toMordant(): CharSequence {
  // A span without a color passes through as its raw text.
  return color?.toMordant()?.invoke(text) ?: text
}
