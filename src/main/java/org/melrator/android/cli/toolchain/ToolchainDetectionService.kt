/*
 * Finds a runnable Java binary by asking each supplier in turn and returning the first path that
 * exists and is executable, or throwing if none does. The supplier list is built lazily from the
 * shared environment on the first lookup.
 */
package org.melrator.android.cli.toolchain

import java.io.File
import org.melrator.android.cli.environment.Environment
import org.melrator.android.cli.toolchain.suppliers.JavaHomeInstallationSupplier

class ToolchainDetectionService(
    private val environment: Environment = Environment()
) {
    private val suppliers by lazy {
        listOf(
            JavaHomeInstallationSupplier(environment)
        )
    }

    fun findInstalledToolchain(): String {
        for (supplier in suppliers) {
            val installationPath = supplier.get()
            if (installationPath != null) {
                val binaryFile = File(installationPath)
                // The supplier's path is rechecked here because a file can exist without execute
                // permission. When the check fails, the loop moves on to the next supplier instead
                // of stopping.
                if (binaryFile.exists() && binaryFile.canExecute()) {
                    return installationPath
                }
            }
        }
        throw IllegalStateException(
            "Could not find a valid Java toolchain installation. " +
                    "Please ensure that the JAVA_HOME environment variable is set to a valid JDK installation."
        )
    }
}
