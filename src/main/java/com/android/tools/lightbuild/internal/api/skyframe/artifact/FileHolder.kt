/*
 * Mutable file slot that stores absolute, normalized files and compares holders by that path.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

import java.io.File
import kotlin.io.normalize

class FileHolder(initialFile: File? = null) : Provider<File> {
    var file: File? = initialFile?.absoluteFile?.normalize()
        set(value) {
            field = value?.absoluteFile?.normalize()
        }

    /**
     * Throws IllegalStateException until a file is assigned.
     */
    override fun get() =
        file ?: throw IllegalStateException("File has not been assigned to this FileHolder yet.")

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Holders set to "a/../b" and "b" resolve to the same absolute path, so they are equal.
        return when (other) {
            is FileHolder -> file?.path == other.file?.path
            else -> false
        }
    }

    override fun hashCode(): Int {
        // A null path hashes to 0.
        return file?.path.hashCode()
    }

    override fun toString(): String {
        return file?.path ?: "<unassigned FileHolder>"
    }
}
