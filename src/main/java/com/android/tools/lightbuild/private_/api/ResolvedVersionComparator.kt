/*
 * Orders dependency definitions by resolved version, using MavenVersion's ordering.
 */
package com.android.tools.lightbuild.private_.api

import kotlin.comparisons.compareValues

import org.melrator.core.dependencies.MavenVersion

internal class ResolvedVersionComparator : Comparator<DependencyDef> {
  override fun compare(a: DependencyDef, b: DependencyDef): Int {
    // A missing resolved version is parsed as "0", so unresolved entries compare as version 0.
    val aVersion = MavenVersion(a.resolvedVersion ?: "0")
    val bVersion = MavenVersion(b.resolvedVersion ?: "0")
    return compareValues(aVersion, bVersion)
  }
}
