/*
 * Builds a LumeContext from a config by resolving the lightbuild home and a version-specific
 * distribution directory, leaving the Gradle and Android fields null.
 */
package org.melrator.android.cli.context

import java.io.File

import org.melrator.android.cli.config.LumeConfig

object LumeContextFactory {
    /**
     * Resolved once on first use: LIGHTBUILD_HOME if set, else .lightbuild under user.home.
     */
    private val lumeHomePath: File by lazy {
        System.getenv("LIGHTBUILD_HOME")?.let { File(it) }
            ?: File(System.getProperty("user.home"), ".lightbuild")
    }

    private fun resolveDistributionPath(lumeVersion: String, lumeSdkPath: File? = null): File {
        // For example, version 1.2 with no SDK path gives
        // <home>/cli/dists/1.2/lightbuild-daemon-1.2/lib.
        return if (lumeSdkPath != null) File(lumeSdkPath, lumeVersion)
        else File(lumeHomePath, "cli/dists/$lumeVersion/lightbuild-daemon-$lumeVersion/lib")
    }

    fun createContext(config: LumeConfig, lumeSdkPath: File? = null): LumeContext {
        val resolvedDistributionPath = resolveDistributionPath(config.lumeVersion, lumeSdkPath)
        return LumeContext(config, lumeHomePath, resolvedDistributionPath)
    }
}
