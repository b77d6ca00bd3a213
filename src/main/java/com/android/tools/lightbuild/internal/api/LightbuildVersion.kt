package com.android.tools.lightbuild.internal.api

import org.melrator.core.dependencies.MavenVersion

/** A Lightbuild release version such as `1.0`; [toString] is its canonical text. */
class LightbuildVersion private constructor(private val text: String) : Comparable<LightbuildVersion> {
  /**
   * Ordering goes through MavenVersion, while equals and hashCode compare the exact text.
   */
  override fun compareTo(other: LightbuildVersion): Int =
    MavenVersion(text).compareTo(MavenVersion(other.text))

  override fun equals(other: Any?): Boolean = other is LightbuildVersion && other.text == text

  override fun hashCode(): Int = text.hashCode()

  override fun toString(): String = text

  companion object {
    /**
     * Input is trimmed before matching; "1.", ".1", "v1" and "1.2-rc" are all rejected.
     */
    private val VERSION_PATTERN = Regex("""\d+(\.\d+)*""")

    /** The version of this Lightbuild release. */
    val CURRENT: LightbuildVersion = LightbuildVersion("1.0")

    /** Parses dot-separated numbers such as `1.2`; anything else gives null. */
    fun tryParse(version: String): LightbuildVersion? =
      version.trim().takeIf { VERSION_PATTERN.matches(it) }?.let(::LightbuildVersion)
  }
}
