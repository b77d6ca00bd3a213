/*
 * Reports the progress of one dependency-resolution run in one of two ways: through an injected
 * ProgressSink, or through a terminal progress display that all instances share while any
 * resolution is active. Non-interactive terminals get occasional printed lines instead. Resolution
 * callbacks update per-instance counters that drive one overall bar per instance. Download
 * callbacks create, update and remove per-file tasks keyed by coordinate, version and file name.
 * The companion object holds the shared display, a count of active resolutions and global caps on
 * visible bars; work over a cap is counted as hidden and summarised on one text line. Problem
 * reports go to the parent reporter once a location has been filled in where possible.
 */
package com.android.tools.lightbuild.private_.api.progress

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.toLumeText
import com.android.tools.lightbuild.private_.api.LumeTerminal
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository

/**
 * A non-null progressSink selects the sink path: the shared terminal display is then never started
 * by this instance. The clock is injected so that the 50 ms throttling can be driven by any time
 * source.
 */
internal class ResolutionProgressListener(
    private val terminal: LumeTerminal? = null,
    private val title: String = "Resolving dependencies...",
    private val projectDir: java.io.File? = null,
    private val parentReporter: ProblemReporter,
    private val progressSink: ProgressSink? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ResolutionListener {

    // Set by report for any ERROR or FATAL severity and never cleared afterwards.
    @Volatile private var _hasErrors: Boolean = false
    override val hasErrors: Boolean get() = _hasErrors

    // Reset in onResolutionStarted; resolvedItems and totalDependencies are overwritten by each
    // onResolutionProgress call rather than accumulated.
    private var resolvedItems = 0
    private var downloadedItems = 0
    private var totalDependencies = 0
    private var isDownloading = false

    // True while this instance is counted in globalActiveResolutions. onResolutionCompleted calls
    // stopGlobalAnim only when it is set, so each contribution is released once.
    private var animatorContributed = false
    // True while this instance's overall bar was refused by MAX_MODULE_TASKS and it is counted in
    // totalHiddenModules.
    private var isHiddenModule = false
    // Every instance locks the same companion object, so all listeners serialize their display
    // work. The nested locks taken inside the companion helpers are reentrant on this same
    // monitor.
    private val animLock: Any = globalAnimLock

    // Created lazily by updateOverallTask on the first call that finds a free module slot.
    private var overallTaskPair: Pair<LumeProgress, ProgressSubTask>? = null
    private val downloadTasks = java.util.concurrent.ConcurrentHashMap<String, ProgressSubTask>()
    // Holds downloads started while MAX_DOWNLOAD_TASKS visible tasks existed. The set's add
    // returns false for a key already present, so each key is counted in totalHiddenDownloads at
    // most once.
    private val hiddenDownloadKeys = java.util.concurrent.ConcurrentSkipListSet<String>()
    // Updates are applied only when more than UPDATE_INTERVAL_MS has passed: after an update at
    // 1000, a call at 1040 is skipped and one at 1051 is applied.
    private var lastOverallUpdateTime = 0L
    private val lastDownloadUpdateTimes = java.util.concurrent.ConcurrentHashMap<String, Long>()
    private val UPDATE_INTERVAL_MS = 50L

    companion object {
        private val globalAnimLock = Any()
        @Volatile private var globalAnim: LumeProgress? = null
        @Volatile private var globalTerminal: LumeTerminal? = null
        /**
         * Guarded by globalAnimLock rather than being volatile; it counts the listeners that have
         * called startGlobalAnim and not yet stopGlobalAnim.
         */
        private var globalActiveResolutions = 0
        /**
         * These caps hold across all instances, because the counters they are checked against live
         * in the companion object.
         */
        private const val MAX_MODULE_TASKS = 5
        private const val MAX_DOWNLOAD_TASKS = 10

        private val moduleTasksCount = java.util.concurrent.atomic.AtomicInteger(0)
        private val downloadTasksCount = java.util.concurrent.atomic.AtomicInteger(0)
        private val totalHiddenModules = java.util.concurrent.atomic.AtomicInteger(0)
        private val totalHiddenDownloads = java.util.concurrent.atomic.AtomicInteger(0)
        @Volatile private var summaryTask: ProgressSubTask? = null

        /**
         * Returns null for a missing or non-interactive terminal. It builds a new display when
         * none exists, or when no resolution is active and a different terminal asks; otherwise it
         * reuses the current one. If createProgress yields null, the existing state is left
         * untouched.
         */
        private fun getAnim(terminal: LumeTerminal?): LumeProgress? {
            if (terminal == null || !terminal.info.interactive) return null
            synchronized(globalAnimLock) {
                if (globalAnim == null || (globalActiveResolutions == 0 && globalTerminal != terminal)) {
                    val anim = terminal.createProgress()
                    if (anim == null) return null
                    globalAnim = anim
                    globalTerminal = terminal
                }
                return globalAnim
            }
        }

        /**
         * The first active resolution resets every shared counter and drops the summary-task
         * reference, so that counts left over from an earlier batch do not carry over.
         */
        private fun startGlobalAnim() {
            synchronized(globalAnimLock) {
                if (globalActiveResolutions == 0) {
                    moduleTasksCount.set(0)
                    downloadTasksCount.set(0)
                    totalHiddenModules.set(0)
                    totalHiddenDownloads.set(0)
                    summaryTask = null
                }
                globalActiveResolutions++
            }
        }

        /**
         * When the last active resolution ends, the shared display is stopped and forgotten. The
         * count is clamped back to zero, so surplus calls cannot leave it negative.
         */
        private fun stopGlobalAnim() {
            synchronized(globalAnimLock) {
                globalActiveResolutions--
                if (globalActiveResolutions <= 0) {
                    globalAnim?.stop()
                    globalAnim = null
                    globalTerminal = null
                    globalActiveResolutions = 0
                    summaryTask = null
                }
            }
        }
        /**
         * Builds the hidden-work line, removing it when both counts are zero. With 2 hidden
         * modules and 0 hidden downloads the trimmed text is "2 more modules resolving..."; with 3
         * hidden downloads as well it reads "2 more modules resolving... 3 more downloads...".
         */
        private fun updateSummaryTask(terminal: LumeTerminal?) {
            synchronized(globalAnimLock) {
                val anim = getAnim(terminal) ?: return
                val hModules = totalHiddenModules.get()
                val hDownloads = totalHiddenDownloads.get()

                if (hModules <= 0 && hDownloads <= 0) {
                    summaryTask?.remove()
                    summaryTask = null
                } else {
                    val sb = StringBuilder()
                    if (hModules > 0) sb.append("$hModules more modules resolving... ")
                    if (hDownloads > 0) sb.append("$hDownloads more downloads...")
                    val msg = sb.toString().trim()
                    if (summaryTask == null) {
                        summaryTask = anim.addText(msg.toLumeText())
                    } else {
                        summaryTask?.text = msg.toLumeText()
                    }
                }
            }
        }
    }

    // Counts this instance into the active resolutions at most once. It is a no-op in sink mode or
    // when onResolutionStarted has already set animatorContributed.
    private fun startAnim() {
        if (this.progressSink != null) {
            return
        }
        synchronized(animLock) {
            if (!animatorContributed) {
                animatorContributed = true
                startGlobalAnim()
            }
        }
    }

    // In sink mode this reports a fraction, so 50 resolved of 200 gives 0.25, and a total of zero
    // gives 0. Otherwise it creates the overall bar lazily. While the cap is full, the instance
    // stays hidden and tries again on every later call, so it gains a bar once another module
    // frees a slot.
    private fun updateOverallTask() {
        if (this.progressSink != null) {
            val perc = if (totalDependencies > 0) {
                resolvedItems.toFloat() / totalDependencies.toFloat()
            } else {
                0f
            }
            this.progressSink.updatePhaseProgress(perc)
            return
        }
        synchronized(animLock) {
            val anim = getAnim(terminal) ?: return
            if (overallTaskPair == null) {
                val currentModules = moduleTasksCount.get()
                if (currentModules < MAX_MODULE_TASKS) {
                    val task = anim.addBar(title, if (totalDependencies > 0) totalDependencies.toLong() else null)
                    overallTaskPair = anim to task
                    moduleTasksCount.incrementAndGet()
                    // A module that was counted as hidden and has now received a bar leaves the
                    // hidden count, so the summary line does not count it twice.
                    if (isHiddenModule) {
                        totalHiddenModules.decrementAndGet()
                        isHiddenModule = false
                    }
                } else {
                    if (!isHiddenModule) {
                        totalHiddenModules.incrementAndGet()
                        isHiddenModule = true
                    }
                }
                updateSummaryTask(terminal)
            }
            // Throttled like the download bars; the counters keep changing between updates, and
            // the next applied update catches the bar up.
            val now = clock()
            if (now - lastOverallUpdateTime > UPDATE_INTERVAL_MS) {
                overallTaskPair?.second?.apply {
                    total = if (totalDependencies > 0) totalDependencies.toLong() else null
                    completed = resolvedItems.toLong()
                }
                lastOverallUpdateTime = now
            }
        }
    }

    // A null terminal still proceeds, because the sink path needs no terminal and getAnim returns
    // null for a null terminal.
    private fun printProgress() {
        if (terminal != null && !terminal.info.interactive) return
        updateOverallTask()
    }

    // Joins the coordinate's string form, the version and the file name with colons. The start,
    // progress, completion and failure events for one file therefore meet at the same map key.
    private fun getDownloadKey(coordinate: MavenCoordinate, version: String, fileName: String): String {
        return "$coordinate:$version:$fileName"
    }

    // Registers this instance with the shared display directly rather than through startAnim.
    // animatorContributed is then set so that onResolutionCompleted releases that registration.
    override fun onResolutionStarted(totalDependencies: Int) {
        if (this.progressSink == null) {
            startGlobalAnim()
        }
        animatorContributed = true
        resolvedItems = 0
        downloadedItems = 0
        isDownloading = false
        this.totalDependencies = totalDependencies
        if (terminal != null && !terminal.info.interactive) {
            terminal.println("    $title")
        }
        printProgress()
    }

    override fun onResolutionProgress(resolvedCount: Int, totalCount: Int) {
        resolvedItems = resolvedCount
        this.totalDependencies = totalCount
        // Prints a line on every 200th resolved item (200, 400, ...) so that non-interactive logs
        // stay short.
        if (terminal != null && !terminal.info.interactive && (resolvedCount > 0) && (resolvedCount % 200 == 0)) {
            terminal.println("    $title ($resolvedCount/$totalCount resolved...)")
        }
        printProgress()
    }

    override fun onDependencyResolved(coordinate: MavenCoordinate, version: String) {
        printProgress()
    }

    override fun onDownloadStarted(
        coordinate: MavenCoordinate,
        version: String,
        fileName: String,
        repository: MavenRepository
    ) {
        // Only the first download of a run prints the "Downloading" line.
        if (!isDownloading) {
            isDownloading = true
            if (terminal != null && !terminal.info.interactive) {
                terminal.println("      $title (Downloading...)")
            }
        }
        val key = getDownloadKey(coordinate, version, fileName)
        // The sink path applies the same cap and hidden bookkeeping but never updates the summary
        // line. If addDownload returns null, the key is neither tracked nor counted as hidden.
        if (this.progressSink != null) {
            synchronized(animLock) {
                // Remove existing task for same key if any (overwrite)
                downloadTasks.remove(key)?.let {
                    it.remove()
                    downloadTasksCount.decrementAndGet()
                }
                if (downloadTasksCount.get() < MAX_DOWNLOAD_TASKS) {
                    val task = this.progressSink.addDownload(fileName = fileName, totalBytes = null)
                    if (task != null) {
                        downloadTasks[key] = task
                        downloadTasksCount.incrementAndGet()
                    }
                } else if (hiddenDownloadKeys.add(key)) {
                    totalHiddenDownloads.incrementAndGet()
                }
            }
            return
        }
        synchronized(animLock) {
            // Leaves only the synchronized block. Without a display, the download is neither
            // tracked nor counted as hidden.
            val anim = getAnim(terminal) ?: return@synchronized
            // Remove existing task for same key if any (overwrite)
            val existing = downloadTasks.remove(key)
            if (existing != null) {
                existing.remove()
                downloadTasksCount.decrementAndGet()
            }
            
            if (downloadTasksCount.get() < MAX_DOWNLOAD_TASKS) {
                downloadTasks[key] = anim.addDownload(fileName = fileName, totalBytes = null)
                downloadTasksCount.incrementAndGet()
            } else if (hiddenDownloadKeys.add(key)) {
                totalHiddenDownloads.incrementAndGet()
            }
            updateSummaryTask(terminal)
        }
    }

    // Visible tasks are updated at most once per interval for each key, and a totalBytes of zero
    // or less makes the bar indeterminate. A hidden download is promoted to a real task once a
    // slot is free, starting from the bytes already received.
    override fun onDownloadProgress(coordinate: MavenCoordinate, version: String, fileName: String, bytesDownloaded: Long, totalBytes: Long) {
        val key = getDownloadKey(coordinate, version, fileName)
        synchronized(animLock) {
            val task = downloadTasks[key]
            if (task != null) {
                val now = clock()
                val lastUpdate = lastDownloadUpdateTimes[key] ?: 0L
                if (now - lastUpdate > UPDATE_INTERVAL_MS) {
                    task.apply {
                        total = if (totalBytes > 0) totalBytes else null
                        completed = bytesDownloaded
                    }
                    lastDownloadUpdateTimes[key] = now
                }
            } else if (hiddenDownloadKeys.contains(key)) {
                // Check if we can promote it now
                if (downloadTasksCount.get() < MAX_DOWNLOAD_TASKS) {
                    if (this.progressSink != null) {
                        val newTask = this.progressSink.addDownload(fileName = fileName, totalBytes = if (totalBytes > 0) totalBytes else null)
                        if (newTask != null) {
                            newTask.completed = bytesDownloaded
                            downloadTasks[key] = newTask
                            downloadTasksCount.incrementAndGet()
                            hiddenDownloadKeys.remove(key)
                            totalHiddenDownloads.decrementAndGet()
                        }
                    } else {
                        val anim = getAnim(terminal)
                        if (anim != null) {
                            val newTask = anim.addDownload(fileName = fileName, totalBytes = if (totalBytes > 0) totalBytes else null)
                            newTask.completed = bytesDownloaded
                            downloadTasks[key] = newTask
                            downloadTasksCount.incrementAndGet()
                            hiddenDownloadKeys.remove(key)
                            totalHiddenDownloads.decrementAndGet()
                            updateSummaryTask(terminal)
                            // Makes sure an instance that shows a promoted download is counted as
                            // an active resolution, so the shared display stays alive.
                            startAnim()
                        }
                    }
                }
            }
        }
    }

    // Prints every 100th completion on non-interactive terminals. A visible task is filled before
    // it is removed, and a hidden key only lowers the hidden count.
    override fun onDownloadCompleted(coordinate: MavenCoordinate, version: String, fileName: String) {
        downloadedItems++
        if (terminal != null && !terminal.info.interactive && (downloadedItems % 100 == 0)) {
            terminal.println("      $title ($downloadedItems downloads completed...)")
        }
        val key = getDownloadKey(coordinate, version, fileName)
        synchronized(animLock) {
            val task = downloadTasks.remove(key)
            lastDownloadUpdateTimes.remove(key)
            if (task != null) {
                // With an unknown total the bar is set to 100 of 100, so it shows as complete.
                val total = task.total ?: 100L
                task.total = total
                task.completed = total
                task.remove()
                downloadTasksCount.decrementAndGet()
            } else if (hiddenDownloadKeys.remove(key)) {
                totalHiddenDownloads.decrementAndGet()
            }
            if (this.progressSink == null) {
                updateSummaryTask(terminal)
            }
        }
    }

    // Does the same bookkeeping as completion, but without filling the bar and without
    // incrementing downloadedItems.
    override fun onDownloadFailed(coordinate: MavenCoordinate, version: String, fileName: String, error: Exception) {
        val key = getDownloadKey(coordinate, version, fileName)
        synchronized(animLock) {
            val task = downloadTasks.remove(key)
            lastDownloadUpdateTimes.remove(key)
            if (task != null) {
                task.remove()
                downloadTasksCount.decrementAndGet()
            } else if (hiddenDownloadKeys.remove(key)) {
                totalHiddenDownloads.decrementAndGet()
            }
            if (this.progressSink == null) {
                updateSummaryTask(terminal)
            }
        }
    }

    // In sink mode the phase is reported as complete. Otherwise the bar is filled, its module slot
    // or hidden count is released, the bar is removed and the summary is refreshed before
    // stopGlobalAnim runs. The last instance to finish stops the shared display.
    override fun onResolutionCompleted(resolvedCount: Int) {
        if (this.progressSink != null) {
            this.progressSink.updatePhaseProgress(1f)
        } else {
            synchronized(animLock) {
                overallTaskPair?.second?.completed = totalDependencies.toLong()
                if (animatorContributed) {
                    val overallTaskWasPresent = overallTaskPair != null
                    if (overallTaskWasPresent) {
                        moduleTasksCount.decrementAndGet()
                    } else if (isHiddenModule) {
                        totalHiddenModules.decrementAndGet()
                        isHiddenModule = false
                    }
                    overallTaskPair?.second?.remove()
                    updateSummaryTask(terminal)
                    
                    stopGlobalAnim()
                    overallTaskPair = null
                    animatorContributed = false
                }
            }
        }
        
        // A run that saw no roots, resolutions or downloads prints no summary.
        if (resolvedItems == 0 && downloadedItems == 0 && totalDependencies == 0) {
            return
        }

        // Example: 120 resolved, 40 roots and 7 downloads give "    Resolving dependencies... 120
        // resolved (from 40 roots), 7 downloaded (Done)" with the default title.
        val totalStr = if (totalDependencies > 0) " (from $totalDependencies roots)" else ""
        val msg = if (isDownloading) {
            "    $title $resolvedItems resolved$totalStr, $downloadedItems downloaded (Done)"
        } else {
            "    $title $resolvedItems resolved$totalStr (Done)"
        }
        
        if (terminal != null && !terminal.info.interactive) {
            terminal.println(msg)
        }
    }

    // Records errors, fills in a location where possible, and clears the interactive display under
    // the shared lock before forwarding, so that the report is not drawn over progress bars.
    override fun report(
        id: String,
        severity: Severity,
        message: String,
        cause: Throwable?,
        location: ProblemLocation?,
        detail1: Any?,
        detail2: Any?
    ) {
        if (severity == Severity.ERROR || severity == Severity.FATAL) {
            _hasErrors = true
        }

        var effectiveLocation = location
        
        // If no specific location, but we have a project dir, point to lightbuild.yaml
        if (effectiveLocation == null && projectDir != null) {
            val lumeFile = java.io.File(projectDir, "lightbuild.yaml")
            if (lumeFile.exists()) {
                effectiveLocation = ProblemLocation(file = lumeFile)
            }
        }

        // If the location has no line (startLine == -1),
        // try to refine it within its file by looking for the dependency string.
        if (effectiveLocation != null && effectiveLocation.startLine == -1 && projectDir != null) {
            val lumeFile = effectiveLocation.file
            if (lumeFile.exists()) {
                val lines = lumeFile.readLines()
                // Try to find any coordinate like group:artifact:version in the message
                val coordinateMatch = Regex("([\\w.-]+:[\\w.-]+:[\\w.-]+)").find(message)
                if (coordinateMatch != null) {
                    val coord = coordinateMatch.value
                    val lineIdx = lines.indexOfFirst { it.contains(coord) }
                    if (lineIdx != -1) {
                        effectiveLocation = effectiveLocation.copy(startLine = lineIdx + 1)
                    }
                }
            }
        }

        synchronized(animLock) {
            if (terminal?.info?.interactive == true) {
                getAnim(terminal)?.clear()
            }
            parentReporter.report(id, severity, message, cause, effectiveLocation, detail1, detail2)
        }
    }

    // Adds no behaviour; the call goes straight to the interface's default onError.
    override fun onError(message: String, error: Exception?) {
        super<ResolutionListener>.onError(message, error)
    }
}
