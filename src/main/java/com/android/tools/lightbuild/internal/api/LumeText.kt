package com.android.tools.lightbuild.internal.api

/** Terminal text made of spans, each with an optional color; [toString] gives the plain text. */
data class LumeText(val spans: List<LumeSpan>) {
  /**
   * Colors are dropped, so texts with the same words in different colors print the same yet aren't
   * equal.
   */
  override fun toString(): String = spans.joinToString(separator = "") { it.text }
}

/** A run of text shown in one color, or in the terminal's default color when [color] is null. */
data class LumeSpan(val text: String, val color: LumeColor?)

/** Colors a terminal may show a [LumeSpan] in. */
enum class LumeColor {
  RED,
  GREEN,
  YELLOW,
  BLUE,
  MAGENTA,
  CYAN,
  GRAY,
}

/** Wraps this string in a [LumeText] of one span. */
fun String.toLumeText(color: LumeColor? = null): LumeText = LumeText(listOf(LumeSpan(this, color)))
