/*
 * Holds the project name as a single non-null string.
 */
package com.android.tools.lightbuild.internal.api.dsl

interface ProjectInfo {
    val name: String
}
