/*
 * Tells whether the main source set has a compile-scope dependency on a Compose library.
 */
@file:JvmName("ProjectKt")

package com.android.tools.lightbuild.internal.api

fun Project.getHasCompose(): Boolean {
    val composeDependencies =
        setOf(
            "androidx.compose.material3:material3",
            "androidx.compose.foundation:foundation",
            "androidx.compose.ui:ui",
            "androidx.compose:compose-bom:",
        )
    val implDeps = dependencies["main"]?.filter { dep -> dep.compile } ?: emptyList()
    // Prefix matching ignores versions; a missing "main" entry yields false.
    return implDeps.any { dep -> composeDependencies.any { dep.id.startsWith(it) } }
}
