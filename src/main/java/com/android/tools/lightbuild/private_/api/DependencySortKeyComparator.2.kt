package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.util.LumePaths

/**
 * Definitions are ordered by the sort key derived from their id, not by the raw id string.
 */
internal object DependencySortKeyComparator : Comparator<DependencyDef> {
  override fun compare(a: DependencyDef, b: DependencyDef): Int {
    val keyA = LumePaths.toDependencySortKey(a.id)
    val keyB = LumePaths.toDependencySortKey(b.id)
    return compareValues(keyA, keyB)
  }
}
