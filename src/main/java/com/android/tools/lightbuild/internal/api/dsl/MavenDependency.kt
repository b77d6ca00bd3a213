/*
 * Marker subtype of Dependency that adds no members of its own.
 */
package com.android.tools.lightbuild.internal.api.dsl

interface MavenDependency : Dependency
