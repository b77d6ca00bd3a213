/*
 * A serializable sealed contract: every implementation exposes a name and a root directory.
 */
package org.melrator.ide.api.model.schema

import java.io.File

import kotlinx.serialization.Serializable

@Serializable
public sealed interface ModuleInfo {
    public val name: String
    public val root: File
}
