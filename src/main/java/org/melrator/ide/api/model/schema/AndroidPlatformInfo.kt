/*
 * Models Android module configurations as a sealed, serializable hierarchy, where each variant's
 * serial name tags it in encoded output so a decoder can pick the right class. The library, test,
 * device-test and host-test variants keep a private primary constructor that holds a prebuilt
 * AndroidSources, and expose a public secondary constructor that builds it from raw values.
 * Library sources resolve their folder themselves, while the test variants leave that to
 * AndroidSources.forTest. App modules and target outputs store plain values, with File fields
 * encoded as strings through FileAsStringSerializer.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the detailed configuration for an Android module.
 */
@Serializable
sealed interface AndroidPlatformInfo : PlatformInfo {
    @Serializable
    @SerialName("androidLibraryModuleInfo")
    class LibraryModuleInfo
        /**
         * The primary constructor is private, so code must use the secondary one, while
         * kotlinx.serialization encodes only the primary properties: the encoded form holds
         * namespace and sources, not classesDirs or root.
         */
        private constructor(val namespace: String, val sources: AndroidSources) : AndroidPlatformInfo {
        // The source folder is root/src/name; for example, root /proj with the default name "main"
        // gives /proj/src/main.
        constructor(
            namespace: String,
            classesDirs: List<File>,
            sdkTargetHashString: String,
            root: File,
            name: String = "main",
            featurePluginsSources: List<SourceFolder> = emptyList(),
        ) : this(
            namespace = namespace,
            sources =
                AndroidSources(
                    name = name,
                    classesDirs = classesDirs,
                    sdkTargetHashString = sdkTargetHashString,
                    folder = root.resolve("src").resolve(name),
                    featurePluginsSources = featurePluginsSources,
                ),
        )
    }

    @Serializable
    @SerialName("androidTestModuleInfo")
    class TestModuleInfo
        /**
         * Like LibraryModuleInfo, the serialized form carries the built sources rather than the
         * raw constructor arguments.
         */
        private constructor(val name: String, val testApplicationId: String, val sources: AndroidSources) :
        AndroidPlatformInfo {
        // The same name is stored on the instance and passed to forTest, so both always agree.
        constructor(
            name: String,
            classesDirs: List<File>,
            testApplicationId: String,
            sdkTargetHashString: String,
            root: File,
            featurePluginsSources: List<SourceFolder> = emptyList(),
        ) : this(
            name,
            testApplicationId,
            AndroidSources.forTest(
                name = name,
                classesDirs = classesDirs,
                sdkTargetHashString = sdkTargetHashString,
                root = root,
                featurePluginsSources = featurePluginsSources,
            ),
        )
    }

    /**
     * Groups the device and host test variants so callers can read sources without checking which
     * one they hold.
     */
    @Serializable
    sealed interface AndroidTestSuiteInfo : AndroidPlatformInfo {
        val sources: AndroidSources

        /**
         * Differs from HostTestInfo only by also carrying testApplicationId.
         */
        @Serializable
        @SerialName("androidDeviceTestInfo")
        class DeviceTestInfo private constructor(
            val name: String,
            val testApplicationId: String,
            override val sources: AndroidSources,
        ) : AndroidTestSuiteInfo {
            constructor(
                name: String,
                classesDirs: List<File>,
                testApplicationId: String,
                sdkTargetHashString: String,
                root: File,
                featurePluginsSources: List<SourceFolder> = emptyList(),
            ) : this(
                name,
                testApplicationId,
                AndroidSources.forTest(
                    name = name,
                    classesDirs = classesDirs,
                    sdkTargetHashString = sdkTargetHashString,
                    root = root,
                    featurePluginsSources = featurePluginsSources,
                ),
            )
        }

        @Serializable
        @SerialName("androidHostTestInfo")
        class HostTestInfo private constructor(val name: String, override val sources: AndroidSources) :
            AndroidTestSuiteInfo {
            constructor(
                name: String,
                classesDirs: List<File>,
                sdkTargetHashString: String,
                root: File,
                featurePluginsSources: List<SourceFolder> = emptyList(),
            ) : this(
                name,
                AndroidSources.forTest(
                    name = name,
                    classesDirs = classesDirs,
                    sdkTargetHashString = sdkTargetHashString,
                    root = root,
                    featurePluginsSources = featurePluginsSources,
                ),
            )
        }
    }

    /**
     * Unlike the other variants, the primary constructor is public and stores raw values;
     * debuggable has a default, so input may leave it out.
     */
    @Serializable
    @SerialName("androidAppModuleInfo")
    class AppModuleInfo(
        val applicationId: String,
        @Serializable(with = FileAsStringSerializer::class) val root: File,
        val debuggable: Boolean = false,
        val sdkTargetHashString: String,
    ) : AndroidPlatformInfo

    /**
     * Nested here but does not implement AndroidPlatformInfo, so it is not one of the sealed
     * variants.
     */
    @Serializable
    @SerialName("targetOutputInfo")
    class TargetOutputInfo(
        val packaging: String,
        val outputName: String,
        @Serializable(with = FileAsStringSerializer::class) val outputPath: File,
    )
}
