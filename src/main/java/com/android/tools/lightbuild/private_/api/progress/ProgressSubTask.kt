/*
 * One progress row with a changeable label, completed count and optional total, plus removal.
 */
package com.android.tools.lightbuild.private_.api.progress

import com.android.tools.lightbuild.internal.api.LumeText

interface ProgressSubTask {
    var text: LumeText
    var completed: Long
    var total: Long?
    fun remove()
}
