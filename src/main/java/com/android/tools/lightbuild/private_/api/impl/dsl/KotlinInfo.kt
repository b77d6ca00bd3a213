/*
 * Immutable Kotlin settings with an optional version string, null by default.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

public data class KotlinInfo(
  override val version: String? = null,
) : com.android.tools.lightbuild.internal.api.dsl.KotlinInfo
