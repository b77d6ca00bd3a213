/*
 * Reads the project YAML file in a given directory and builds a LumeConfig from it. It throws
 * IllegalStateException when lightbuild.version or build.java.version is absent. Because
 * YamlParser turns a missing, blank or unparsable file into an empty map, such a file fails at the
 * first version check.
 */
package org.melrator.android.cli.config

import java.io.File

object LumeConfigParser {

    fun parseProjectConfig(projectDir: File): LumeConfig {
        val projectFile = File(projectDir, LumePaths.PROJECT_FILE_NAME)
        val dataMap = YamlParser.parseGeneric(projectFile)

        val lightbuildSection = dataMap["lightbuild"] as? Map<*, *>
        // toString lets a non-string scalar stand as the version text.
        val lumeVersion = lightbuildSection?.get("version")?.toString()
            ?: error("The lightbuild.version is missing in ${LumePaths.PROJECT_FILE_NAME}")

        val buildSection = dataMap["build"] as? Map<*, *>
        val javaSection = buildSection?.get("java") as? Map<*, *>
        // Only validated here; the value is not part of the config.
        val javaVersion = javaSection?.get("version")?.toString()
            ?: error("The build.java.version is missing in ${LumePaths.PROJECT_FILE_NAME}")

        return LumeConfig(
            projectRoot = projectDir,
            lumeVersion = lumeVersion,
        )
    }
}
