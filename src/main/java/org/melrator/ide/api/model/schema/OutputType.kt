/*
 * Lists the kinds of build output, each with a fixed serialized name, and maps free-form output
 * names onto them.
 */
package org.melrator.ide.api.model.schema

import java.util.Locale

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class OutputType {
    @SerialName("apk")
    APK,

    @SerialName("bundle")
    BUNDLE,

    @SerialName("aar")
    AAR,

    @SerialName("jar")
    JAR,

    @SerialName("test_apk")
    TEST_APK,

    @SerialName("test_results_xml")
    TEST_RESULTS_XML,

    @SerialName("unknown")
    UNKNOWN,
    ;

    public companion object {
        /**
         * Matching trims whitespace and ignores case, so " AAB " gives BUNDLE and "xml" gives
         * TEST_RESULTS_XML.
         */
        public fun fromRaw(rawOutputName: String): OutputType {
            val normalized = rawOutputName.trim().lowercase(Locale.ROOT)
            // A blank or whitespace-only name throws IllegalArgumentException instead of returning
            // UNKNOWN.
            require(normalized.isNotEmpty()) { "rawOutputName must not be blank" }

            // Any name not listed, such as "zip", falls through to UNKNOWN.
            return when (normalized) {
                "apk" -> APK
                "bundle", "aab" -> BUNDLE
                "aar" -> AAR
                "jar" -> JAR
                "test_apk" -> TEST_APK
                "xml" -> TEST_RESULTS_XML
                else -> UNKNOWN
            }
        }
    }
}
