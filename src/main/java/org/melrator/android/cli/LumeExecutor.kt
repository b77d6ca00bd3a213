package org.melrator.android.cli

/**
 * Runs Lightbuild commands through the daemon. A default of no listener sends the daemon's output
 * straight to the console.
 */
interface LumeExecutor {
    /**
     * The example passes canonical names from TargetResolver.getCanonicalTarget, resolved against
     * the project directory.
     */
    fun build(
        targets: List<String>,
        executionOutputListener: ((String) -> Unit)? = null,
    )

    fun clean(
        targets: List<String>,
        executionOutputListener: ((String) -> Unit)? = null,
    )

    fun test(
        targets: List<String>,
        debug: Boolean = false,
        executionOutputListener: ((String) -> Unit)? = null,
    )

    fun query(
        targets: List<String>,
        output: String? = null,
        executionOutputListener: ((String) -> Unit)? = null,
    )

    fun printVersion()

    fun getVersion(): String

    fun stop()

    fun cancel()

    fun generateLockFiles(
        executionOutputListener: ((String) -> Unit)? = null,
    )
}
