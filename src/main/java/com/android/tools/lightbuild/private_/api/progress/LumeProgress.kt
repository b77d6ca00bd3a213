/*
 * Contract for a progress display that hands out bar, text and download rows and can refresh,
 * clear or stop the display.
 */
package com.android.tools.lightbuild.private_.api.progress

import com.android.tools.lightbuild.internal.api.LumeText

interface LumeProgress {
    fun addBar(label: String, total: Long?): ProgressSubTask
    fun addText(text: LumeText): ProgressSubTask
    fun addDownload(fileName: String, totalBytes: Long?): ProgressSubTask
    fun refresh()
    fun clear()
    fun stop()
}
