/*
 * Describes a dependency by its id, an optional type, and separate compile and runtime flags.
 */
package com.android.tools.lightbuild.internal.api.dsl

interface Dependency {
    val id: String
    val compileFlag: CompileFlag
    val runtimeFlag: RuntimeFlag
    val type: String?

    enum class CompileFlag {
        PUBLIC,
        PRIVATE,
        OFF;

        // The enum name in lowercase, so PUBLIC gives public.
        val lowercaseName: String = name.lowercase()

        companion object {
            val DEFAULT_VALUE: CompileFlag = PRIVATE
        }
    }

    /**
     * Unlike CompileFlag, it has no PRIVATE value and defaults to PUBLIC.
     */
    enum class RuntimeFlag {
        PUBLIC,
        OFF;

        val lowercaseName: String = name.lowercase()

        companion object {
            val DEFAULT_VALUE: RuntimeFlag = PUBLIC
        }
    }
}
