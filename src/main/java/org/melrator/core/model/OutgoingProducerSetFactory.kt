/*
 * Supplies a new, empty, thread-safe set of task producers for each key it is given.
 */
package org.melrator.core.model

import com.android.tools.lightbuild.internal.api.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function

internal object OutgoingProducerSetFactory : Function<String, MutableSet<Project.TaskProducer>> {
  /**
   * Ignores the key and returns a distinct set on every call.
   */
  override fun apply(k: String): MutableSet<Project.TaskProducer> = ConcurrentHashMap.newKeySet()
}
