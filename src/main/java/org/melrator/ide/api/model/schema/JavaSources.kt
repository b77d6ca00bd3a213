/*
 * Records where one named source set's folders sit under a project root, and is serializable with
 * each folder going through FileAsStringSerializer.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

@Serializable
class JavaSources private constructor(
    val name: String,
    @Serializable(with = FileAsStringSerializer::class)
    val sourcesFolder: File,
    @Serializable(with = FileAsStringSerializer::class)
    val javaDirectories: File,
    @Serializable(with = FileAsStringSerializer::class)
    val kotlinDirectories: File,
    @Serializable(with = FileAsStringSerializer::class)
    val resFolder: File,
) {
    /**
     * Outside code can only build instances here, because the primary constructor is private:
     * every path comes from root and name, so "main" gives src/main, src/main/java,
     * src/main/kotlin and res/main.
     */
    constructor(
        name: String,
        root: File,
    ) : this(
        name,
        root.resolve("src/$name"),
        root.resolve("src/$name/java"),
        root.resolve("src/$name/kotlin"),
        root.resolve("res/$name"),
    )
}
