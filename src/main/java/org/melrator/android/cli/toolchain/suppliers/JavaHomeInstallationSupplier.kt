/*
 * Looks for the Java binary first under the JAVA_HOME environment variable and then under the
 * java.home property. It returns the absolute path of the first existing bin/java, or bin/java.exe
 * on Windows, or null.
 */
package org.melrator.android.cli.toolchain.suppliers

import java.io.File
import org.melrator.android.cli.environment.Environment
import org.melrator.android.cli.utils.CliOsInfo

class JavaHomeInstallationSupplier(
    private val environment: Environment = Environment()
): InstallationSupplier {
    override fun get(): String? {
        val binaryPath = if (CliOsInfo.isWindows) "bin/java.exe" else "bin/java"

        val paths = listOf(
            environment.get("JAVA_HOME"),
            environment.getProperty("java.home")
        )

        for (path in paths) {
            // Unset or empty values are skipped, so the next source is tried.
            if (!path.isNullOrEmpty()) {
                val binaryFile = File(path, binaryPath)
                if (binaryFile.exists()) {
                    return binaryFile.absolutePath
                }
            }
        }
        return null
    }
}
