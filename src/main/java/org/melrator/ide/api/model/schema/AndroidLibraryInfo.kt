/*
 * Describes an unpacked Android library folder, deriving fixed paths to its manifest, classes jar,
 * resources, assets and R.txt from that folder.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class AndroidLibraryInfo(
    val name: String,
    @Serializable(with = FileAsStringSerializer::class)
    val folder: File
) {
    /**
     * Body properties are computed once from folder; the generated equals, hashCode and copy
     * consider only name and folder.
     */
    @Serializable(with = FileAsStringSerializer::class)
    val manifest: File = folder.resolve("AndroidManifest.xml")

    /**
     * Always holds exactly one jar.
     */
    val compileJarFiles: List<@Serializable(with = FileAsStringSerializer::class) File> = listOf(folder.resolve("classes.jar"))

    @Serializable(with = FileAsStringSerializer::class)
    val resFolder: File = folder.resolve("res")

    @Serializable(with = FileAsStringSerializer::class)
    val assetsFolder: File = folder.resolve("assets")

    @Serializable(with = FileAsStringSerializer::class)
    val symbolFile: File = folder.resolve("R.txt")
}
