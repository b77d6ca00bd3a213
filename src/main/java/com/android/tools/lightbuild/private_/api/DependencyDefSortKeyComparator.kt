/*
 * Orders dependency definitions by the sort keys LumePaths derives from their ids, so the ordering
 * follows those keys' natural order.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.util.LumePaths
import kotlin.comparisons.compareValues

internal class DependencyDefSortKeyComparator : Comparator<DependencyDef> {
  override fun compare(a: DependencyDef, b: DependencyDef): Int {
    val aKey = LumePaths.toDependencySortKey(a.id)
    val bKey = LumePaths.toDependencySortKey(b.id)
    return compareValues(aKey, bKey)
  }
}
