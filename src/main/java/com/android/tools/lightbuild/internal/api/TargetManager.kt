/*
 * Contract for registering targets under a path and command pair, so one pair may return several
 * targets, with every entry retrievable grouped by TargetKey.
 */
package com.android.tools.lightbuild.internal.api

interface TargetManager {
  fun registerTarget(targetPath: String, command: String, target: RegisteredTarget)

  fun getTargets(targetPath: String, command: String): List<RegisteredTarget>

  fun getAllTargets(prefix: String): Map<TargetKey, List<RegisteredTarget>>
}
