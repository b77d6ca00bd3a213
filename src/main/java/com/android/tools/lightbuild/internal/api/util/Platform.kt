/*
 * Lists the Linux, Mac and Windows platforms and an UNRECOGNIZED value.
 */
package com.android.tools.lightbuild.internal.api.util

enum class Platform {
  UNRECOGNIZED,
  LINUX,
  MAC,
  WINDOWS,
}
