/*
 * Points a problem at a file, with line and column defaults of -1 and 0.
 */
package com.android.tools.lightbuild.internal.api

import java.io.File

data class ProblemLocation(
  val file: File,
  val startLine: Int = -1,
  val startColumn: Int = 0,
  val endLine: Int = -1,
  val endColumn: Int = 0,
)
