/*
 * Orders dependency strings by the keys LumePaths.toDependencySortKey derives from them, not by
 * the raw text.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.util.LumePaths

class DependencySortKeyComparator : Comparator<String> {
    override fun compare(a: String, b: String) =
        compareValues(LumePaths.toDependencySortKey(a), LumePaths.toDependencySortKey(b))
}
