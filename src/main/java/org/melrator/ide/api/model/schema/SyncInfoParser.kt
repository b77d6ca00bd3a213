/*
 * Reads JSON sync data files into typed models and opens projects through IdeApi. A shared Json
 * instance uses a polymorphic module, so fields declared as PlatformInfo decode into the
 * registered Android or JVM subclasses. load reads the whole file as text. If the text starts with
 * the marker, load sets a system property to the working directory under the key
 * FileAsStringSerializer defines, strips the marker, decodes, and then clears the property.
 * loadProject is independent of the JSON path.
 */
package org.melrator.ide.api.model.schema

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import java.io.File
import java.nio.file.Path
import kotlin.reflect.KClass
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.serializer
import org.melrator.ide.api.IdeApi
import org.melrator.ide.api.ProjectModel

@Suppress("FunctionName")
class SyncInfoParser {
    private val platformInfoModule =
        SerializersModule {
            // Only these eight subclasses can be decoded for PlatformInfo; a type discriminator
            // naming any other class makes decoding throw.
            polymorphic(PlatformInfo::class) {
                subclass(AndroidPlatformInfo.AppModuleInfo::class, AndroidPlatformInfo.AppModuleInfo.serializer())
                subclass(AndroidPlatformInfo.LibraryModuleInfo::class, AndroidPlatformInfo.LibraryModuleInfo.serializer())
                subclass(AndroidPlatformInfo.TestModuleInfo::class, AndroidPlatformInfo.TestModuleInfo.serializer())
                subclass(
                    AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo::class,
                    AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo.serializer()
                )
                subclass(
                    AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo::class,
                    AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo.serializer()
                )
                subclass(JvmPlatformInfo.AppModuleInfo::class, JvmPlatformInfo.AppModuleInfo.serializer())
                subclass(JvmPlatformInfo.LibraryModuleInfo::class, JvmPlatformInfo.LibraryModuleInfo.serializer())
                subclass(JvmPlatformInfo.JvmTestSuiteInfo::class, JvmPlatformInfo.JvmTestSuiteInfo.serializer())
            }
        }

    private val json =
        Json {
            serializersModule = platformInfoModule
            // Extra JSON fields the model classes lack are skipped rather than failing the decode.
            ignoreUnknownKeys = true
            prettyPrint = true
            // This affects only encoding, where properties still at their default values are left
            // out of the output.
            encodeDefaults = false
        }

    fun loadProject(projectPath: Path): ProjectModel =
        IdeApi.create().openProject(projectPath, DefaultProblemReporter())

    fun <T : Any> load(dataFile: File, kClass: KClass<T>): T {
        val dataContent = dataFile.readText()
        // serializer(Type) returns an untyped serializer, which is why the decoded result is cast
        // to T below.
        val serializer = serializer(kClass.java)
        // Marked files hold paths relative to the working directory
        if (dataContent.startsWith(RELATIVE_TO_USER_DIR_MARKER)) {
            System.setProperty(FileAsStringSerializer.SERIALIZE_RELATIVE_TO_DIR_KEY, System.getProperty("user.dir"))
        }
        // The property is process-wide and set before decoding, so any decode running on another
        // thread at the same time sees it; it is cleared even if decoding throws.
        try {
            @Suppress("UNCHECKED_CAST")
            return json.decodeFromString(serializer, dataContent.removePrefix(RELATIVE_TO_USER_DIR_MARKER)) as T
        } finally {
            System.clearProperty(FileAsStringSerializer.SERIALIZE_RELATIVE_TO_DIR_KEY)
        }
    }

    companion object {
        /**
         * Recognized only as the very first characters of the file, so leading whitespace or a
         * byte-order mark hides it.
         */
        const val RELATIVE_TO_USER_DIR_MARKER = "#RELATIVE_TO_USER_DIR#"
    }
}
