/*
 * Internal target for phase percentage and subtask rows; its add methods may return null instead
 * of a row.
 */
package com.android.tools.lightbuild.private_.api.progress

import com.android.tools.lightbuild.internal.api.LumeText

internal interface ProgressSink {
    fun updatePhaseProgress(percentage: Float)
    fun addSubTask(name: LumeText): ProgressSubTask?
    fun addDownload(fileName: String, totalBytes: Long?): ProgressSubTask?
    fun clear()
}
