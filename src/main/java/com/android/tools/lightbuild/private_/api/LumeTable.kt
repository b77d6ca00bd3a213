/*
 * Holds string rows under headers and renders them as plain text, with every column padded to its
 * widest cell.
 */
package com.android.tools.lightbuild.private_.api

internal data class LumeTable(
  val headers: List<String>,
  val rows: List<List<String>>,
) {
  override fun toString(): String {
    val lines = listOf(headers) + rows
    val columnCount = lines.maxOf { it.size }
    val widths = (0 until columnCount).map { columnIndex ->
      lines.maxOf { it.getOrElse(columnIndex) { "" }.length }
    }

    return lines.joinToString("\n") { line ->
      widths.indices.joinToString("") { columnIndex ->
        " ${line.getOrElse(columnIndex) { "" }.padEnd(widths[columnIndex])} "
      }
    }
  }
}
