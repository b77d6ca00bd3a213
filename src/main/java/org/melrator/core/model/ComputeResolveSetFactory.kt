/*
 * Supplies a new, empty, thread-safe set of strings for each key it is given.
 */
package org.melrator.core.model

import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function

internal object ComputeResolveSetFactory : Function<String, MutableSet<String>> {
  /**
   * Ignores the key and returns a distinct set on every call.
   */
  override fun apply(k: String): MutableSet<String> = ConcurrentHashMap.newKeySet()
}
