/*
 * Immutable build settings with optional Java, Kotlin and JVM target values, all null by default.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

public data class BuildInfo(
  override val java: JavaInfo? = null,
  override val kotlin: com.android.tools.lightbuild.internal.api.dsl.KotlinInfo? = null,
  override val jvmTarget: String? = null,
) : com.android.tools.lightbuild.internal.api.dsl.BuildInfo
