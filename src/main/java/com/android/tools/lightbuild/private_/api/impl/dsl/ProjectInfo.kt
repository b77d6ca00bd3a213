/*
 * Value that carries a project name for the ProjectInfo interface.
 */
package com.android.tools.lightbuild.private_.api.impl.dsl

data class ProjectInfo(override val name: String) :
    com.android.tools.lightbuild.internal.api.dsl.ProjectInfo
