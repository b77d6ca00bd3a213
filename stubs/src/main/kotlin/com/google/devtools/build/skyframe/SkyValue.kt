// Stand-in for Bazel's Skyframe SkyValue (Bazel is not served by any registry): a marker type.
package com.google.devtools.build.skyframe

/** Value computed for a [SkyKey]. */
interface SkyValue
