// Stand-in for Bazel's Skyframe SkyFunctionName (Bazel is not served by any registry): called members only.
package com.google.devtools.build.skyframe

/** Name of a Skyframe function; two names are equal when their text is. */
class SkyFunctionName private constructor(private val name: String, val isHermetic: Boolean) {
  override fun equals(other: Any?): Boolean = other is SkyFunctionName && other.name == name

  override fun hashCode(): Int = name.hashCode()

  override fun toString(): String = name

  companion object {
    @JvmStatic fun createHermetic(name: String): SkyFunctionName = SkyFunctionName(name, true)

    @JvmStatic fun createNonHermetic(name: String): SkyFunctionName = SkyFunctionName(name, false)
  }
}
