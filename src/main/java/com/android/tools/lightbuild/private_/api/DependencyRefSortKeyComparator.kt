/*
 * Orders dependency references by LumePaths sort keys, in the same way as the definition
 * comparator.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.util.LumePaths
import kotlin.comparisons.compareValues

internal class DependencyRefSortKeyComparator : Comparator<DependencyRef> {
  override fun compare(a: DependencyRef, b: DependencyRef): Int {
    // Uses id when present, else module, else an empty string, so a null never reaches the key
    // function.
    val aKey = LumePaths.toDependencySortKey(a.id ?: a.module ?: "")
    val bKey = LumePaths.toDependencySortKey(b.id ?: b.module ?: "")
    return compareValues(aKey, bKey)
  }
}
