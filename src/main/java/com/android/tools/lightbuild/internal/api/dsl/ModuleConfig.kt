/*
 * Module settings: nullable group and version, required platform and type, plus features.
 */
package com.android.tools.lightbuild.internal.api.dsl

interface ModuleConfig {
    val group: String?
    val version: String?
    val platform: String
    val type: String
    val optionalFeatures: List<String>
}
