/*
 * Wraps a comparator and breaks its ties by id length, with shorter ids first.
 */
package com.android.tools.lightbuild.private_.api

import kotlin.comparisons.compareValues

internal class ThenByIdLengthComparator(private val previous: Comparator<DependencyDef>) :
  Comparator<DependencyDef> {
  override fun compare(a: DependencyDef, b: DependencyDef): Int {
    val result = previous.compare(a, b)
    // Only a zero result from previous falls through to the length check.
    if (result != 0) return result
    return compareValues(a.id.length, b.id.length)
  }
}
