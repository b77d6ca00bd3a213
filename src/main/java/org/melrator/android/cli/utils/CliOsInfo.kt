/*
 * Decides once whether os.name contains "win" in any case; a missing property gives false.
 */
package org.melrator.android.cli.utils

object CliOsInfo {
    val isWindows = System.getProperty("os.name")?.lowercase()?.contains("win") == true
}
