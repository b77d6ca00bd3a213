package com.android.tools.lightbuild.private_.api

/**
 * Compile scope of a dependency in the lock file.
 *
 * The serialized names from the lowest to the highest precedence:
 *  - `off`
 *  - `private`
 *  - `public`
 */
enum class LockCompileFlag {
    /**
     * Declaration order is the reverse of precedence, so ordinal cannot be compared. merge checks
     * the values explicitly.
     */
    PUBLIC,
    PRIVATE,
    OFF;

    /**
     * Produces the serialized names "public", "private" and "off".
     */
    override fun toString(): String = name.lowercase()

    /** Returns the higher-precedence of `this` and `other`. */
    fun merge(other: LockCompileFlag): LockCompileFlag =
        if (this == PUBLIC || other == PUBLIC) PUBLIC
        else if (this == PRIVATE || other == PRIVATE) PRIVATE
        else OFF

    /**
     * exported wins regardless of compile: from(compile = false, exported = true) is PUBLIC.
     */
    companion object {
        /** Derives a [LockCompileFlag] from the compile and exported flags of a dependency. */
        fun from(compile: Boolean, exported: Boolean): LockCompileFlag =
            if (exported) PUBLIC
            else if (compile) PRIVATE
            else OFF
    }
}
