package org.melrator.android.cli

import java.io.File
import org.melrator.android.cli.config.LumeConfigParser
import org.melrator.android.cli.context.LumeContext
import org.melrator.android.cli.context.LumeContextFactory
import org.melrator.android.cli.distribution.LumeDistributionDownloader
import org.melrator.android.cli.utils.isLightbuildProjectDirectory

/**
 * The main entry point for the Lightbuild Android CLI library.
 *
 * This class provides access to the executor for running Lightbuild commands for an Android project.
 *
 * @param contextSupplier Supplies the project configuration context.
 * @param distributionDownloader An implementation of [LumeDistributionDownloader] used to fetch
 * the Lightbuild daemon.
 * @param callerId The caller ID to pass to the Lightbuild daemon.
 * @param plainOutput Whether to use plain output.
 */
class LumeAndroidCli private constructor(
    private val contextSupplier: () -> LumeContext,
    val distributionDownloader: LumeDistributionDownloader,
    val callerId: CallerId = CallerId.ANDROID_CLI,
    val plainOutput: Boolean = false,
    val lumeSdkPath: File? = null,
) {

    /**
     * The project configuration context.
     */
    val config: LumeContext by lazy { contextSupplier() }

    /**
     * The executor for running Lightbuild commands.
     */
    val executor: LumeExecutor by lazy {
        // Both executors share the same lazily built config, so the project is parsed at most once
        // per instance.
        LumeExecutorImpl(config, distributionDownloader, callerId, plainOutput)
    }

    /**
     * The passthrough executor for running Lightbuild commands with arguments directly
     * like the Lightbuild CLI.
     */
    val passthroughExecutor: LumePassthroughExecutor by lazy {
        // Takes the same settings as the executor above, but the caller supplies the whole
        // argument list.
        LumePassthroughExecutorImpl(config, distributionDownloader, callerId, plainOutput)
    }

    /**
     * Creates a CLI for the project in [projectDir].
     *
     * @param projectDir The root directory of the Android project.
     * @param lumeSdkPath The path passed on when creating the project context, or null.
     * @param distributionDownloader The downloader implementation.
     * @param callerId The caller ID to pass to the daemon. Defaults to [CallerId.ANDROID_CLI].
     * @param plainOutput Whether to use plain output. Defaults to false.
     */
    constructor(
        projectDir: File,
        lumeSdkPath: File? = null,
        distributionDownloader: LumeDistributionDownloader,
        callerId: CallerId = CallerId.ANDROID_CLI,
        plainOutput: Boolean = false,
    ) : this(
        contextSupplier = {
            check(projectDir.isLightbuildProjectDirectory()) {
                "The project.lightbuild.yaml file was not found in '${projectDir.absolutePath}'."
            }
            val projectConfig = LumeConfigParser.parseProjectConfig(projectDir)
            LumeContextFactory.createContext(projectConfig, lumeSdkPath)
        },
        distributionDownloader,
        callerId,
        plainOutput,
        lumeSdkPath,
    )

    /**
     * Creates a CLI for an already created project configuration.
     *
     * @param config A project configuration provided by the host environment.
     * @param distributionDownloader The downloader implementation.
     * @param callerId The caller ID to pass to the daemon. Defaults to [CallerId.ANDROID_CLI].
     * @param plainOutput Whether to use plain output. Defaults to false.
     */
    constructor(
        config: LumeContext,
        distributionDownloader: LumeDistributionDownloader,
        callerId: CallerId = CallerId.ANDROID_CLI,
        plainOutput: Boolean = false,
    ) : this(
        contextSupplier = { config },
        distributionDownloader = distributionDownloader,
        callerId = callerId,
        plainOutput = plainOutput,
    )
}
