/*
 * Implements the progress contract on one shared Mordant multi-bar animation. Each add call places
 * a new row built from one of three fixed layouts and wraps that row in a subtask whose removal
 * goes back through the same animation. An invisible task is added at construction and is taken
 * out again in stop.
 */
package com.android.tools.lightbuild.private_.api.progress

import com.android.tools.lightbuild.internal.api.LumeText
import com.android.tools.lightbuild.internal.api.toLumeText
import com.github.ajalt.mordant.animation.progress.MultiProgressBarAnimation
import com.github.ajalt.mordant.animation.progress.removeTask
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.widgets.progress.ProgressBarDefinition
import com.github.ajalt.mordant.widgets.progress.progressBarContextLayout

internal class MordantLumeProgress(terminal: Terminal) : LumeProgress {
    private val anim = MultiProgressBarAnimation(terminal)
    // Invisible placeholder task, removed again in stop().
    private val keepAliveTask = anim.addTask(
        progressBarContextLayout<Unit> {}, Unit, total = 1, completed = 0, visible = false,
    )

    override fun addBar(label: String, total: Long?): ProgressSubTask =
        addTask(MordantProgressSubTask.barLayout, label.toLumeText(), total)

    override fun addText(text: LumeText): ProgressSubTask =
        addTask(MordantProgressSubTask.textLayout, text, null)

    override fun addDownload(fileName: String, totalBytes: Long?): ProgressSubTask =
        addTask(MordantProgressSubTask.downloadLayout, fileName.toLumeText(), totalBytes)

    override fun refresh() = anim.refresh(true)
    override fun clear() = anim.clear()
    override fun stop() {
        anim.removeTask(keepAliveTask)
        anim.clear()
    }

    private fun addTask(
        layout: ProgressBarDefinition<LumeText>, context: LumeText, total: Long?,
    ): ProgressSubTask {
        val task = anim.addTask(layout, context, total)
        // Passing anim::removeTask lets a subtask drop its own row from the shared animation
        // without holding a reference to this class.
        return MordantProgressSubTask(task, anim::removeTask)
    }
}
