/*
 * Accepts problems keyed by id and severity, with optional cause, location and details, and
 * exposes whether errors exist.
 */
package com.android.tools.lightbuild.internal.api

interface ProblemReporter {
  fun report(
    id: String,
    severity: Severity,
    message: String,
    cause: Throwable? = null,
    location: ProblemLocation? = null,
    detail1: Any? = null,
    detail2: Any? = null,
  )

  val hasErrors: Boolean
}
