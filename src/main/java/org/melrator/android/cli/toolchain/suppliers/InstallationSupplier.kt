/*
 * Contract for sources of a Java binary path, where null means nothing was found.
 */
package org.melrator.android.cli.toolchain.suppliers

interface InstallationSupplier {
    fun get(): String?
}
