/*
 * Singleton factory function that turns a name and a DependencyScope into a RawMavenDependency,
 * usable wherever a (String, DependencyScope) function is expected.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.DependencyScope
import com.android.tools.lightbuild.internal.api.RawMavenDependency

internal object RawMavenDependencyFactory : (String, DependencyScope) -> RawMavenDependency {
  override fun invoke(name: String, scope: DependencyScope): RawMavenDependency = RawMavenDependency(name, scope)
}
