/*
 * Models JVM module kinds as serializable platform info: an application, a library and a test
 * suite. Each variant's public constructor takes a root directory and derives its jar path and
 * Java sources from it. The private primary constructor holds the derived values that
 * kotlinx.serialization writes and reads. The SerialName values tell the sealed variants apart
 * when serialized.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("jvmPlatformInfo")
sealed interface JvmPlatformInfo : PlatformInfo {

    @Serializable
    @SerialName("jvmAppModuleInfo")
    class AppModuleInfo private constructor(
        val packageName: String,
        val mainClass: String,
        @Serializable(with = FileAsStringSerializer::class)
        val jarPath: File,
        val sources: JavaSources,
    ) : JvmPlatformInfo {
        /**
         * Resolves the jar beneath root, so root /p gives /p/build/out/app.jar; sources always use
         * the set name "main".
         */
        constructor(packageName: String, mainClass: String, root: File)
                : this(
            packageName,
            mainClass,
            root.resolve("build/out/app.jar"),
            JavaSources("main", root),
        )
    }

    @Serializable
    @SerialName("jvmLibraryModuleInfo")
    class LibraryModuleInfo private constructor(
        val name: String = "main",
        @Serializable(with = FileAsStringSerializer::class)
        val jarPath: File,
        val sources: JavaSources,
    ) : JvmPlatformInfo {
        /**
         * The jar is build/out/lib.jar whatever the name, while the sources follow the given name.
         */
        constructor(name: String = "main", root: File)
                : this(
            name,
            root.resolve("build/out/lib.jar"),
            JavaSources(name, root),
        )
    }

    @Serializable
    @SerialName("jvmTestSuiteInfo")
    class JvmTestSuiteInfo private constructor(
        val name: String,
        val sources: JavaSources,
    ) : JvmPlatformInfo {
        /**
         * Derives no jar path, only sources keyed by name under root.
         */
        constructor(name: String, root: File)
                : this(
            name,
            JavaSources(name, root),
        )
    }
}
