/*
 * Runs one worker loop of the module lock pipeline. For each module directory it receives, the
 * loop parses that module's lightbuild.yaml, asks LockfileUpdater to refresh the lockfile, and
 * records any lockfile that was written. Workers share several pieces of state: the failure flag,
 * the processed counter, the in-degree table, and the updatedLocks list. That list, the terminal
 * and the progress display are only touched while holding terminalLock. Every module, even a
 * failed or skipped one, goes through the finally block, which unlocks its dependents and counts
 * it toward closing the channel.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.flags.Flags
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import com.android.tools.lightbuild.private_.api.progress.LumeProgress
import com.android.tools.lightbuild.private_.api.progress.ProgressSubTask
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * The consumer portion of the module processing pipeline.
 *
 * Continuously pulls ready nodes from the shared [readyChannel]. 
 * When a node has been processed, its dependents' in-degrees are decremented.
 * Once the total [processedCount] reaches the number of [moduleDirs], the channel is closed.
 */
internal suspend fun CoroutineScope.runModuleWorker(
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
    // The loop suspends until a directory arrives and ends once the channel is closed and drained.
    for (modDir in readyChannel) {
        // Each module gets a fresh LocalReporter, so hasErrors reflects only this module's
        // problems.
        val localReporter = LockGeneratorMain.LocalReporter(reporter, terminalLock, progress)
        try {
            // After any failure, the remaining modules skip all work but still run the finally
            // block, so the count still reaches the total and the channel still closes.
            if (!anyModuleFailed.get()) {
                // A null terminal or info makes this comparison false, so nothing is printed in
                // that case.
                if (terminal?.info?.outputInteractive == false) {
                    synchronized(terminalLock) {
                        terminal?.println("  Processing module: ${modDir.name}")
                    }
                }

                val moduleFile = File(modDir, "lightbuild.yaml")
                // The same flag also sets validateSchema for updateLockfile, keeping parse and
                // update consistent.
                if (!Flags.skipSchemaValidation) {
                    YamlParser.parseAndValidateModule(
                            moduleFile,
                            localReporter,
                            baseContext.lightbuildVersion
                    )
                } else {
                    YamlParser.parseModule(moduleFile, localReporter)
                }

                var moduleHasErrors = false
                // Parse errors mark the whole run as failed, and the lockfile update is skipped.
                if (localReporter.hasErrors) {
                    anyModuleFailed.set(true)
                    moduleHasErrors = true
                } else {
                    val listenerFactory =
                            LockGeneratorMain.createListenerFactory(terminal, localReporter)
                    // The copy carries the per-module reporter and listener factory, leaving
                    // baseContext unchanged for other workers.
                    val context =
                            baseContext.copy(
                                    reporter = localReporter,
                                    listenerFactory = listenerFactory
                            )

                    // Extractors are keyed by the module's lightbuild.yaml File rather than its
                    // directory. A File with no entry gets an empty list.
                    val res =
                            LockfileUpdater.updateLockfile(
                                    modDir,
                                    context,
                                    validateSchema = !Flags.skipSchemaValidation,
                                    extractors = extractors[moduleFile] ?: emptyList()
                            )
                    if (res == LockfileUpdater.UpdateResult.ERROR) moduleHasErrors = true

                    if (res == LockfileUpdater.UpdateResult.UPDATED) {
                        val lockfile = File(modDir, "resolved.deps")
                        // updatedLocks is a plain shared list, so adds from concurrent workers are
                        // serialized under terminalLock.
                        synchronized(terminalLock) {
                            updatedLocks.add(lockfile.absolutePath)
                        }
                        if (terminal?.info?.outputInteractive == false && lockfile.exists()) {
                            synchronized(terminalLock) {
                                terminal?.println("  Wrote resolved dependencies: ${lockfile.absolutePath}")
                            }
                        }
                    }
                }

                // The reporter may also collect errors raised during updateLockfile.
                if (localReporter.hasErrors || moduleHasErrors) {
                    anyModuleFailed.set(true)
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the scope can stop, instead of the cancellation being
            // reported as a module error.
            if (e is CancellationException) throw e
            localReporter.report(
                    "DependencyResolutionError",
                    Severity.ERROR,
                    "Failed to process module ${modDir.name}: ${e.message}"
            )
            anyModuleFailed.set(true)
        } finally {
            // Decrement in-degrees of dependents
            dependents[modDir]?.forEach { dependent ->
                if (inDegrees[dependent]?.decrementAndGet() == 0) {
                    // Only the worker whose decrement reaches zero sends the dependent, so each
                    // dependent is queued once. For example, an in-degree of 2 drops to 1 after
                    // its first dependency and is sent after the second.
                    readyChannel.trySend(dependent)
                }
            }

            // Always increment processedCount and update progress, even on failure
            val count = processedCount.incrementAndGet()
            // Progress is updated under the same lock as printing, so bar refreshes and output
            // lines do not interleave.
            synchronized(terminalLock) {
                overallTask?.completed = count.toLong()
                progress?.refresh()
            }

            // incrementAndGet is atomic, so exactly one worker sees the final count. Closing the
            // channel ends every worker's loop.
            if (count == moduleDirs.size) {
                readyChannel.close()
            }
        }
    }
}
