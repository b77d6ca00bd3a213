/*
 * Value key pairing a target path with a command; data-class equality compares both fields.
 */
package com.android.tools.lightbuild.internal.api

data class TargetKey(
  val targetPath: String,
  val command: String,
)
