/*
 * Runs the daemon with raw arguments; by default it runs without debug and sends output to the
 * console.
 */
package org.melrator.android.cli

interface LumePassthroughExecutor {
    fun execute(
        args: Array<String>,
        debug: Boolean = false,
        executionOutputListener: ((String) -> Unit)? = null,
    )

    fun execute(
        args: List<String>,
        debug: Boolean = false,
        executionOutputListener: ((String) -> Unit)? = null,
    )
}
