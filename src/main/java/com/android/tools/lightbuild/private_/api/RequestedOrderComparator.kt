/*
 * Orders dependency definitions by the position of their identity in the requested list.
 */
package com.android.tools.lightbuild.private_.api

import org.melrator.core.dependencies.model.MavenCoordinate

internal class RequestedOrderComparator(private val requestedOrder: List<String>) :
  Comparator<DependencyDef> {
  override fun compare(a: DependencyDef, b: DependencyDef): Int {
    val idxA =
      MavenCoordinate.parse(a.id).toIdentityIdentifier().let { id ->
        val exactIdx = requestedOrder.indexOf(id)
        // If the exact identity is not listed, "-jvm" and then "-android" are stripped: "lib-jvm"
        // is absent but "lib" is at index 2, so the result is 2.
        if (exactIdx != -1) exactIdx
        else requestedOrder.indexOf(id?.removeSuffix("-jvm")?.removeSuffix("-android"))
      }
    val idxB =
      MavenCoordinate.parse(b.id).toIdentityIdentifier().let { id ->
        val exactIdx = requestedOrder.indexOf(id)
        if (exactIdx != -1) exactIdx
        else requestedOrder.indexOf(id?.removeSuffix("-jvm")?.removeSuffix("-android"))
      }
    // An id found in neither form gets -1, so unlisted dependencies sort before all listed ones.
    return compareValues(idxA, idxB)
  }
}
