package com.android.tools.lightbuild.internal.api.skyframe

import com.google.devtools.build.lib.events.ExtendedEventHandler
import com.google.devtools.build.skyframe.SkyKey

/**
 * Events posted to a Bazel [ExtendedEventHandler] during Skyframe evaluations for tracing purposes.
 *
 * All events carry a [key] identifying the Skyframe node.
 * [Requested] events also include a [requestedBy] parent when available.
 */
sealed interface SkyframeTraceEvent : ExtendedEventHandler.Postable {
  /**
   * Declared on the sealed interface so a handler can read the node from any event without
   * matching its subtype first. Because the subtypes are data classes, two events with the same
   * key and fields compare equal, so a handler that deduplicates by equality merges repeated
   * events. A Failed event keeps the Throwable itself, and Throwable equality is identity, so two
   * failures only match when they share one exception instance.
   */
  val key: SkyKey

  /**
   * Emitted when [key] is requested for evaluation.
   *
   * @param requestedBy the parent [SkyKey] that requested this one, if any.
   */
  data class Requested(
    override val key: SkyKey,
    val requestedBy: SkyKey? = null,
  ) : SkyframeTraceEvent

  /**
   * Emitted when [key] begins executing.
   *
   * @param actionDescription a human-readable description of what the key is computing.
   */
  data class Executing(
    override val key: SkyKey,
    val actionDescription: String,
  ) : SkyframeTraceEvent

  /**
   * Emitted when [key] was computed after [durationMs] milliseconds.
   *
   * @param summary short human-readable summary of the computed value, if available.
   */
  data class Computed(
    override val key: SkyKey,
    val durationMs: Long,
    val summary: String? = null,
  ) : SkyframeTraceEvent

  /** Emitted when [key] was satisfied from cache (no recomputation). */
  data class Cached(override val key: SkyKey) : SkyframeTraceEvent

  /** Emitted when [key] was invalidated. */
  data class Invalidated(override val key: SkyKey) : SkyframeTraceEvent

  /** Emitted when evaluation of [key] failed with an underlying [error]. */
  data class Failed(
    override val key: SkyKey,
    val error: Throwable,
  ) : SkyframeTraceEvent
}
