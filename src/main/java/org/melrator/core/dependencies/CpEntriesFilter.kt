/*
 * Accepts only names ending in ".jar", case-sensitively, and ignores the directory argument.
 */
package org.melrator.core.dependencies

import java.io.File
import java.io.FilenameFilter

internal object CpEntriesFilter: FilenameFilter {
    override fun accept(file: File?, name: String): Boolean {
        return name.endsWith(".jar")
    }
}
