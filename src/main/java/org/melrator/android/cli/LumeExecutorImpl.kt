/*
 * Maps each build operation to a daemon subcommand and hands it to the inherited execute, which
 * downloads the distribution if needed, launches the process and checks its exit code. The version
 * methods only read the configured version and start no process.
 */
package org.melrator.android.cli

import org.melrator.android.cli.context.LumeContext
import org.melrator.android.cli.distribution.LumeDistributionDownloader

class LumeExecutorImpl(
    lumeContext: LumeContext,
    distributionDownloader: LumeDistributionDownloader,
    callerId: CallerId = CallerId.ANDROID_CLI,
    plainOutput: Boolean = false,
) : BaseLumeExecutor(lumeContext, distributionDownloader, callerId, plainOutput),
    LumeExecutor {

    override fun build(
        targets: List<String>,
        executionOutputListener: ((String) -> Unit)?,
    ) {
        // The subcommand comes first, then the targets; e.g. targets [//app] give args [build,
        // //app].
        execute(
            args = listOf("build") + targets,
            debug = false,
            executionOutputListener = executionOutputListener,
        )
    }

    override fun clean(
        targets: List<String>,
        executionOutputListener: ((String) -> Unit)?,
    ) {
        execute(
            args = listOf("clean") + targets,
            debug = false,
            executionOutputListener = executionOutputListener,
        )
    }

    /**
     * Only test forwards its debug flag, which adds --debug-jvm.
     */
    override fun test(
        targets: List<String>,
        debug: Boolean,
        executionOutputListener: ((String) -> Unit)?,
    ) {
        execute(
            args = listOf("test") + targets,
            debug = debug,
            executionOutputListener = executionOutputListener,
        )
    }

    override fun query(
        targets: List<String>,
        output: String?,
        executionOutputListener: ((String) -> Unit)?,
    ) {
        val args = mutableListOf("query")
        args.addAll(targets)
        // E.g. output "json" gives [query, //app, --output=json]; a null output adds nothing.
        output?.let { args.add("--output=$it") }

        execute(
            args = args,
            debug = false,
            executionOutputListener = executionOutputListener,
        )
    }

    /**
     * Always writes to stdout and does not check whether the distribution exists.
     */
    override fun printVersion() {
        println("Lightbuild version ${lumeContext.config.lumeVersion}")
    }

    override fun getVersion(): String = lumeContext.config.lumeVersion

    /**
     * A null listener sends daemon output to the console; a missing distribution is still
     * downloaded first.
     */
    override fun stop() {
        execute(listOf("--stop"), false, null)
    }

    override fun cancel() {
        execute(listOf("--cancel"), false, null)
    }

    override fun generateLockFiles(
        executionOutputListener: ((String) -> Unit)?,
    ) {
        // Logged before execute runs, so this message comes before any download notice.
        log(executionOutputListener, "Running offline dependency lock generator...")

        execute(
            args = listOf("resolve"),
            debug = false,
            executionOutputListener = executionOutputListener,
        )
    }
}
