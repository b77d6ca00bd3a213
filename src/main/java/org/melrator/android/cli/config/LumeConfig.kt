/*
 * Immutable pair of a project's root directory and its lightbuild version.
 */
package org.melrator.android.cli.config

import java.io.File

data class LumeConfig(
    val projectRoot: File,
    val lumeVersion: String,
)
