/*
 * Gathers optional Java and Kotlin info and a nullable jvmTarget string.
 */
package com.android.tools.lightbuild.internal.api.dsl

interface BuildInfo {
    val java: JavaInfo?
    val kotlin: KotlinInfo?
    val jvmTarget: String?
}
