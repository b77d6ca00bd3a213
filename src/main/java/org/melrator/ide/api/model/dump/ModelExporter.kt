/*
 * Serializes a SyncInfo to pretty-printed JSON text and writes it to a file. Polymorphic
 * PlatformInfo values are registered with their concrete subclasses so the encoder knows which
 * type each one is. Properties equal to their default values are left out of the output.
 */
package org.melrator.ide.api.model.dump

import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.JvmPlatformInfo
import org.melrator.ide.api.model.schema.PlatformInfo
import org.melrator.ide.api.model.schema.SyncInfo

object ModelExporter {

    private fun Map<*, *>.childMap(key: String): Map<*, *>? =
        this[key] as? Map<*, *>

    fun writeToYaml(
        dump: SyncInfo,
        outputFile: File,
    ) {
        // Without these registrations, encoding a value declared as PlatformInfo fails because its
        // runtime subclass is unknown. Each listed class is written with a type discriminator in
        // the output.
        val module = SerializersModule {
            polymorphic(PlatformInfo::class) {
                subclass(AndroidPlatformInfo.AppModuleInfo::class)
                subclass(AndroidPlatformInfo.LibraryModuleInfo::class)
                subclass(AndroidPlatformInfo.TestModuleInfo::class)
                subclass(AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo::class)
                subclass(AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo::class)
                subclass(JvmPlatformInfo.AppModuleInfo::class)
                subclass(JvmPlatformInfo.LibraryModuleInfo::class)
                subclass(JvmPlatformInfo.JvmTestSuiteInfo::class)
            }
        }

        val jsonCfg = Json {
            serializersModule = module
            prettyPrint = true
            encodeDefaults = false
        }
        val dumpStr = jsonCfg.encodeToString(dump)
        // Replaces any existing content of the file, encoded as UTF-8.
        outputFile.writeText(dumpStr)
    }
}
