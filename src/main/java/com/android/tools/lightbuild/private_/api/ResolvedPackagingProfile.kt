/*
 * Describes a packaging profile, which by default is unsigned with a default PackagingProfile and
 * no suffix or output.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.plugin.PackagingProfile

data class ResolvedPackagingProfile(
  val name: String,
  val config: PackagingProfile = PackagingProfile(),
  val isSigned: Boolean = false,
  val applicationIdSuffix: String? = null,
  val output: String? = null,
)
