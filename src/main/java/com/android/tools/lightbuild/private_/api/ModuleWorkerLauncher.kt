/*
 * Starts a fixed number of coroutines in the caller's scope, all running runModuleWorker over the
 * same channel and shared state. Each ready module is taken by whichever worker receives it first.
 * The function returns right after launching, and the enclosing scope waits for the workers.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import com.android.tools.lightbuild.private_.api.progress.LumeProgress
import com.android.tools.lightbuild.private_.api.progress.ProgressSubTask
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Launches the worker pool that sequences through the project dependency graph.
 *
 * Starts a pool of workers, each pulling ready nodes from the shared [readyChannel].
 */
internal fun CoroutineScope.launchModuleWorkers(
        readyChannel: Channel<File>,
        reporter: ProblemReporter,
        terminalLock: Any,
        progress: LumeProgress?,
        anyModuleFailed: AtomicBoolean,
        terminal: LumeTerminal?,
        baseContext: LockfileUpdater.LockfileUpdateContext,
        extractors: Map<File, List<DependencyExtractor>>,
        dependents: Map<File, List<File>>,
        processedCount: AtomicInteger,
        moduleDirs: List<File>,
        updatedLocks: MutableList<String>,
        inDegrees: Map<File, AtomicInteger>,
        overallTask: ProgressSubTask?
) {
    // The pool size follows the CPU count, clamped to at most 16 workers. For example, 32 cores
    // give 16 workers, while 4 cores give 4.
    val parallelism = Runtime.getRuntime().availableProcessors().coerceIn(1, 16)

    repeat(parallelism) {
        // Dispatchers.Default runs the workers on the shared CPU thread pool.
        launch(Dispatchers.Default) {
            // Every worker receives the same objects, so failure, counts and in-degree changes are
            // visible to all of them.
            runModuleWorker(
                    readyChannel = readyChannel,
                    reporter = reporter,
                    terminalLock = terminalLock,
                    progress = progress,
                    anyModuleFailed = anyModuleFailed,
                    terminal = terminal,
                    baseContext = baseContext,
                    extractors = extractors,
                    dependents = dependents,
                    processedCount = processedCount,
                    moduleDirs = moduleDirs,
                    updatedLocks = updatedLocks,
                    inDegrees = inDegrees,
                    overallTask = overallTask
            )
        }
    }
}
