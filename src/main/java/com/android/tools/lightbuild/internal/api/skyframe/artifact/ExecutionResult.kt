/*
 * Records an exit code and output text; only exit code zero counts as success.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

data class ExecutionResult(val exitCode: Int, val stdout: String = "") {
    val isSuccess: Boolean get() = exitCode == 0

    companion object {
        val SUCCESS: ExecutionResult = ExecutionResult(exitCode = 0, stdout = "Success")

        /**
         * exitCode defaults to 1, and message is stored as stdout.
         */
        fun failure(message: String, exitCode: Int = 1): ExecutionResult =
            ExecutionResult(exitCode = exitCode, stdout = message)
    }
}
