/*
 * Launches the lightbuild-daemon executable from the configured distribution as a child process
 * that runs in the project root. execute first downloads the distribution if its directory is
 * missing, then finds the executable and builds a command line from the context, caller id, flags,
 * Gradle settings and the caller's arguments. It then starts the process and waits for it. Without
 * a listener the child writes straight to this process's console; with one, stdout and stderr are
 * merged and each line goes to the listener. A failed download or a nonzero exit code throws
 * RuntimeException.
 */
package org.melrator.android.cli

import java.io.File
import org.melrator.android.cli.context.LumeContext
import org.melrator.android.cli.distribution.LumeDistributionDownloader
import org.melrator.android.cli.utils.CliOsInfo

abstract class BaseLumeExecutor(
    protected val lumeContext: LumeContext,
    protected val distributionDownloader: LumeDistributionDownloader,
    protected val callerId: CallerId = CallerId.ANDROID_CLI,
    protected val plainOutput: Boolean = false,
) {

    /**
     * Converts the array to a list and delegates to the list overload.
     */
    fun execute(
        args: Array<String>,
        debug: Boolean,
        executionOutputListener: ((String) -> Unit)?,
    ) {
        execute(args.toList(), debug, executionOutputListener)
    }

    fun execute(
        args: List<String>,
        debug: Boolean,
        executionOutputListener: ((String) -> Unit)?,
    ) {
        // Only a missing directory triggers a download; an existing directory that lacks the
        // executable makes findLightbuildDaemonBinary throw instead.
        if (!lumeContext.distributionPath.exists()) {
            log(
                executionOutputListener,
                "Lightbuild distribution version ${lumeContext.config.lumeVersion} not found. Attempting to download...",
            )
            val success = distributionDownloader.download(lumeContext.config.lumeVersion)
            if (!success) {
                throw RuntimeException("Failed to download Lightbuild distribution.")
            }
        }

        val daemonBinary = findLightbuildDaemonBinary()

        // Determine which logging properties file to use
        val customLoggingProps = File(lumeContext.distributionPath.parentFile, "logging.properties")
        val loggingProps = if (customLoggingProps.exists()) {
            customLoggingProps
        } else {
            File(lumeContext.homePath, "default-logging.properties")
        }

        // Order is executable, project root, options, then caller arguments last; e.g. debug=true,
        // IDE and args [build, //app] yield [daemon, /proj, --debug-jvm, --caller_id=ide, ...,
        // build, //app].
        val command = buildList {
            add(daemonBinary.absolutePath)
            add(lumeContext.config.projectRoot.absolutePath)
            if (debug) {
                add("--debug-jvm")
            }
            add("--caller_id=${callerId.id}")
            // The fallback file may be absent too, and then no logging flag is passed.
            if (loggingProps.exists()) {
                add("--logging-properties=${loggingProps.absolutePath}")
            }
            if (plainOutput) {
                add("--plain")
            }

            lumeContext.gradleContext?.let { gCtx ->
                gCtx.gradleDistribution?.let {
                    add("--gradle-distribution=${it.absolutePath}")
                }
                gCtx.gradleUserHomeDir?.let {
                    add("--gradle-user-home=${it.absolutePath}")
                }
                // E.g. repos /a and /b become --offline-repos=/a,/b.
                if (gCtx.offlineRepos.isNotEmpty()) {
                    add("--offline-repos=${gCtx.offlineRepos.joinToString(",") { it.absolutePath }}")
                }
                if (gCtx.gradleKotlinInProcessStrategy) {
                    add("--gradle-kotlin-in-process-strategy")
                }
            }

            addAll(args)
        }

        val processBuilder = ProcessBuilder(command)
            .directory(lumeContext.config.projectRoot)

        val androidRoot = lumeContext.androidRoot
        if (androidRoot != null) {
            // The variable is set only in the child's environment, not in this process.
            processBuilder.environment()["ANDROID_PREFS_ROOT"] = androidRoot.path
        }

        // Merging stderr into stdout means a single stream read below collects all of the output.
        if (executionOutputListener == null) {
            processBuilder.inheritIO()
        } else {
            processBuilder.redirectErrorStream(true)
        }

        val process = processBuilder.start()

        if (executionOutputListener != null) {
            // Drains output to end of stream before waitFor, so the child does not stall on a full
            // pipe buffer.
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach {
                    log(executionOutputListener, it)
                }
            }
        }

        val exitCode = process.waitFor()

        if (exitCode != 0) {
            throw RuntimeException("Lightbuild build failed with exit code $exitCode")
        }
    }

    /**
     * Requires the OS-specific file to exist and be executable, otherwise throws.
     */
    private fun findLightbuildDaemonBinary(): File {
        val exeName = if (CliOsInfo.isWindows) "lightbuild-daemon.exe" else "lightbuild-daemon"
        val distributionPath = lumeContext.distributionPath
        val binary = File(distributionPath, exeName)

        if (binary.exists() && binary.canExecute()) {
            return binary
        }

        throw RuntimeException("Could not find a valid lightbuild-daemon binary at $binary")
    }

    protected fun log(listener: ((String) -> Unit)?, message: String) {
        // invoke returns Unit, which is non-null, so println runs only when the listener is null.
        listener?.invoke(message) ?: println(message)
    }
}
