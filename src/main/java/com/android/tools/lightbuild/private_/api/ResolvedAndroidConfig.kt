/*
 * Turns a loosely typed nested settings map into a typed snapshot of an Android module's
 * configuration. fromRawConfig reads the "android" section and fills in default ids. It derives an
 * SDK target string from compileSdk, then pairs each named packaging entry with the matching
 * PackagingProfile from targetPackaging. A missing section or one of the wrong type is read as
 * absent and falls back to a default instead of raising, so callers always get a complete object.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.plugin.PackagingProfile

data class ResolvedAndroidConfig(
    val namespace: String,
    val applicationId: String,
    val testApplicationId: String,
    val sdkTargetHashString: String,
    val packagingProfiles: Map<String, ResolvedPackagingProfile>,
) {
    companion object {
        fun fromRawConfig(
            rawConfig: Map<String, Any?>,
            targetPackaging: Map<String, PackagingProfile> = emptyMap(),
        ): ResolvedAndroidConfig {
            @Suppress("UNCHECKED_CAST")
            val androidConfig = rawConfig["android"] as? Map<String, Any?> ?: emptyMap()

            // A missing namespace becomes an empty string, which then also flows into the two id
            // fallbacks below.
            val namespace = androidConfig["namespace"]?.toString() ?: ""
            val applicationId = androidConfig["applicationId"]?.toString() ?: namespace
            // With namespace "com.example" and neither id given, applicationId is "com.example"
            // and testApplicationId is "com.example.test".
            val testApplicationId = androidConfig["testApplicationId"]?.toString() ?: "$namespace.test"

            val compileSdkObj = androidConfig["compileSdk"]
            // compileSdk may be a nested map or a plain value. A plain 34 gives "android-34", and
            // an absent value also gives "android-34".
            val sdkTargetHashString = when (compileSdkObj) {
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val compileSdk = compileSdkObj as Map<String, Any?>
                    @Suppress("UNCHECKED_CAST")
                    val version = compileSdk["version"] as? Map<String, Any?>
                    @Suppress("UNCHECKED_CAST")
                    val release = version?.get("release") as? Map<String, Any?>
                    val apiLevel = release?.get("apiLevel")?.toString()?.toIntOrNull()
                    val minorApiLevel = release?.get("minorApiLevel")?.toString()?.toIntOrNull()
                    val sdkExtension = release?.get("sdkExtension")?.toString()?.toIntOrNull()

                    val preview = version?.get("preview")?.toString()
                    val canary = version?.get("canary")?.toString()
                    @Suppress("UNCHECKED_CAST")
                    val beta = version?.get("beta") as? Map<String, Any?>
                    val betaApiLevel = beta?.get("apiLevel")?.toString()?.toIntOrNull()
                    val betaMinorApiLevel = beta?.get("minorApiLevel")?.toString()?.toIntOrNull()
                    val betaVersion = beta?.get("betaVersion")?.toString()?.toIntOrNull()

                    // Preview wins over canary, canary over beta, beta over release.
                    if (!preview.isNullOrEmpty()) {
                        "android-$preview"
                    } else if (!canary.isNullOrEmpty()) {
                        "android-canary-$canary"
                    } else if (betaApiLevel != null && betaVersion != null) {
                        // A beta without a minor level counts as minor 0, so apiLevel 36 with
                        // betaVersion 2 gives "android-36.0-beta2".
                        val minor = betaMinorApiLevel ?: 0
                        "android-$betaApiLevel.$minor-beta$betaVersion"
                    } else if (apiLevel != null) {
                        var compileSdkString = "android-$apiLevel"
                        // From API 37 on, a missing minor level is written as ".0", so 37 gives
                        // "android-37.0" while 35 stays "android-35". Minor 1 with extension 12 on
                        // 36 gives "android-36.1-ext12".
                        if (apiLevel >= 37 && minorApiLevel == null) {
                            compileSdkString += ".0"
                        } else if (minorApiLevel != null) {
                            compileSdkString += ".$minorApiLevel"
                        }
                        if (sdkExtension != null) compileSdkString += "-ext$sdkExtension"
                        compileSdkString
                    } else {
                        "android-34"
                    }
                }

                else -> if (compileSdkObj != null) "android-$compileSdkObj" else "android-34"
            }

            @Suppress("UNCHECKED_CAST")
            val rawPackaging = androidConfig["packaging"] as? Map<String, Any?>
            // Entries whose key is not a String are dropped. A value that is not a map still
            // yields a profile, unsigned and with a null suffix and output.
            val packagingProfiles = rawPackaging?.entries?.mapNotNull { (key, value) ->
                val profileName = key as? String ?: return@mapNotNull null

                @Suppress("UNCHECKED_CAST")
                val profileMap = value as? Map<String, Any?>
                // Any present signing value other than an empty string marks the profile as
                // signed, and an absent one leaves it unsigned.
                val isSigned = profileMap?.get("signing")?.let { it != null && it != "" } ?: false
                val applicationIdSuffix = profileMap?.get("applicationIdSuffix")?.toString()
                val output = profileMap?.get("output")?.toString()

                // Profile names with no entry in targetPackaging get a default-constructed
                // PackagingProfile.
                val profile = targetPackaging[profileName] ?: PackagingProfile()
                profileName to ResolvedPackagingProfile(
                    name = profileName,
                    config = profile,
                    isSigned = isSigned,
                    applicationIdSuffix = applicationIdSuffix,
                    output = output,
                )
            }?.toMap() ?: emptyMap()

            return ResolvedAndroidConfig(
                namespace = namespace,
                applicationId = applicationId,
                testApplicationId = testApplicationId,
                sdkTargetHashString = sdkTargetHashString,
                packagingProfiles = packagingProfiles,
            )
        }
    }
}
