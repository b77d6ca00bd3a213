/*
 * Pairs a source-set folder configuration with the resolved plugin that contributed it.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.plugin.SourceSetFolder

data class ResolvedSourceFolder(
    val config: SourceSetFolder,
    val originatingPlugin: ResolvedPlugin,
)
