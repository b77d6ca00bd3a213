package com.android.tools.lightbuild.private_.api

import java.io.File

/**
 * As a fun interface, it can be passed as a lambda.
 */
fun interface HydrateListener {
    /**
     * Called when a library is ready.
     *
     * @param updatedFiles The list of files that were updated.
     */
    fun onLibraryReady(updatedFiles: List<File>)
}
