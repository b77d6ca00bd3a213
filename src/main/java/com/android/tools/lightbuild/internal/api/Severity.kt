/*
 * Four severity levels declared from INFO to FATAL, so their ordinals rise in that order.
 */
package com.android.tools.lightbuild.internal.api

enum class Severity {
  INFO,
  WARNING,
  ERROR,
  FATAL,
}
