/*
 * File names of the project-level and module-level lightbuild YAML files.
 */
package org.melrator.android.cli.config

object LumePaths {
    const val PROJECT_FILE_NAME: String = "project.lightbuild.yaml"
    const val MODULE_FILE_NAME: String = "lightbuild.yaml"
}
