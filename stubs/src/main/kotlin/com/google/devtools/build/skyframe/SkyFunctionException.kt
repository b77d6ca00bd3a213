// Stand-in for Bazel's Skyframe SkyFunctionException (Bazel is not served by any registry): called members only.
package com.google.devtools.build.skyframe

/** Error thrown by a Skyframe function, telling whether a retry may succeed. */
abstract class SkyFunctionException(cause: Exception, val transience: Transience) : Exception(cause) {
  enum class Transience {
    TRANSIENT,
    PERSISTENT,
  }
}
