/*
 * A predicate object that accepts only Dependency.Maven values; null gives false.
 */
package com.android.tools.lightbuild.private_.api

import org.melrator.core.dependencies.model.Dependency

internal object MavenDependencyFilter : (Any?) -> Boolean {
  override fun invoke(value: Any?): Boolean = value is Dependency.Maven
}
