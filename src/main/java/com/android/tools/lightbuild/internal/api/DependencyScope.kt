package com.android.tools.lightbuild.internal.api

/**
 * Represents the scope of visibility and usage for a declared dependency.
 *
 * @property compile If true, the dependency is visible on the compile classpath.
 * @property runtime If true, the dependency is visible on the runtime classpath.
 * @property exported If true, the dependency is exported to downstream dependents.
 */
data class DependencyScope(
    val compile: Boolean = true,
    val runtime: Boolean = true,
    val exported: Boolean = false
) {
    /**
     * Combine this scope with another scope, taking the union of visibilities.
     */
    fun merge(other: DependencyScope): DependencyScope {
        // Union of flags: merging COMPILE_ONLY with RUNTIME_ONLY gives DEFAULT.
        return DependencyScope(
            compile = this.compile || other.compile,
            runtime = this.runtime || other.runtime,
            exported = this.exported || other.exported
        )
    }

    companion object {
        val DEFAULT = DependencyScope(compile = true, runtime = true, exported = false)
        val COMPILE_ONLY = DependencyScope(compile = true, runtime = false, exported = false)
        val RUNTIME_ONLY = DependencyScope(compile = false, runtime = true, exported = false)
        val API = DependencyScope(compile = true, runtime = true, exported = true)

        /**
         * Parses compile and runtime option strings into a typed [DependencyScope].
         * "off" disables the respective classpath; a compile value of "public" exports the dependency.
         */
        fun fromOptions(compileStr: String? = null, runtimeStr: String? = null): DependencyScope {
            // Missing compile defaults to private (visible, not exported); missing runtime to
            // public (visible).
            val c = compileStr?.lowercase() ?: "private"
            val r = runtimeStr?.lowercase() ?: "public"
            // Only "off" disables a classpath; any other text, including typos, enables it.
            // Example: ("PUBLIC", null) gives API.
            return DependencyScope(
                compile = c != "off",
                runtime = r != "off",
                exported = c == "public"
            )
        }
    }
}
