package com.android.tools.lightbuild.private_.api

import java.util.Locale

/**
 * Runtime flag of a locked artifact or dependency. Its string form is the lowercase name.
 */
enum class LockRuntimeFlag {
    PUBLIC,

    OFF;

    /**
     * Locale.ROOT keeps the form fixed as "public" or "off" regardless of the default locale.
     */
    override fun toString(): String = name.lowercase(Locale.ROOT)

    /**
     * Merges this flag with another, returning [PUBLIC] if either is [PUBLIC].
     */
    fun merge(other: LockRuntimeFlag): LockRuntimeFlag =
            if (this == PUBLIC || other == PUBLIC) PUBLIC else OFF

    companion object {
        /** Converts a boolean availability flag to a [LockRuntimeFlag]. */
        fun from(runtime: Boolean): LockRuntimeFlag = if (runtime) PUBLIC else OFF
    }
}
