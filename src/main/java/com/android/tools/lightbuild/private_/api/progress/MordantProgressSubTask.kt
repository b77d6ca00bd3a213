/*
 * Adapts one Mordant progress task to the subtask interface. Each property write goes through
 * task.update, and removal is handed to the owner's callback. The companion holds the shared bar,
 * text and download layouts.
 */
package com.android.tools.lightbuild.private_.api.progress

import com.android.tools.lightbuild.internal.api.LumeText
import com.android.tools.lightbuild.private_.api.toMordant
import com.github.ajalt.mordant.animation.progress.ProgressTask
import com.github.ajalt.mordant.rendering.TextAlign
import com.github.ajalt.mordant.widgets.progress.completed
import com.github.ajalt.mordant.widgets.progress.percentage
import com.github.ajalt.mordant.widgets.progress.progressBar
import com.github.ajalt.mordant.widgets.progress.progressBarContextLayout
import com.github.ajalt.mordant.widgets.progress.text

internal class MordantProgressSubTask(
    private val task: ProgressTask<LumeText>,
    private val onRemove: (ProgressTask<LumeText>) -> Unit,
) : ProgressSubTask {
    override var text: LumeText
        get() = task.context
        set(value) { task.update { context = value } }

    override var completed: Long
        get() = task.completed
        set(value) { task.update { completed = value } }

    override var total: Long?
        get() = task.total
        set(value) { task.update { total = value } }

    override fun remove() = onRemove(task)

    companion object {
        val barLayout = progressBarContextLayout<LumeText>(alignColumns = false) {
            // The label is padded to 25 characters so short labels line up the percentage column;
            // padEnd never cuts, so a longer label pushes that column right.
            text(TextAlign.LEFT) { context.toString().padEnd(25) }
            percentage()
            progressBar()
        }

        val textLayout = progressBarContextLayout<LumeText>(alignColumns = false) {
            // Unlike the other two layouts, this one renders the styled text through toMordant
            // instead of toString.
            text(TextAlign.LEFT) { this.context.toMordant() }
        }

        val downloadLayout = progressBarContextLayout<LumeText>(alignColumns = false) {
            // Fixed 50-character name column: a 10-character name gets 40 trailing spaces, and a
            // 60-character name is cut to its first 50.
            text(TextAlign.LEFT) { context.toString().padEnd(50).take(50) }
            percentage()
            progressBar()
            completed("B")
        }
    }
}
