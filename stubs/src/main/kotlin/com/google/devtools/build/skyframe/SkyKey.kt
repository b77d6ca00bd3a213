// Stand-in for Bazel's Skyframe SkyKey (Bazel is not served by any registry): called members only.
package com.google.devtools.build.skyframe

/** Key of a Skyframe node; names the function that computes its value. */
interface SkyKey {
  fun functionName(): SkyFunctionName
}
