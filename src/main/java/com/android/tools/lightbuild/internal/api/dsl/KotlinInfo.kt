/*
 * Holds a Kotlin version string that may be null.
 */
package com.android.tools.lightbuild.internal.api.dsl

interface KotlinInfo {
    val version: String?
}
