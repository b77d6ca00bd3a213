/*
 * Skyframe key for one artifact of a dependency, identified by dependencyId, artifact and file.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

import com.google.devtools.build.skyframe.SkyFunctionName
import java.io.File

data class DependencyArtifactKey<T : FileSystemType>(
    val dependencyId: String,
    val artifact: Artifact<T>,
    override val file: File
) : FileBackedKey {
    /**
     * Every key reports the single hermetic DEPENDENCY_ARTIFACT function name.
     */
    override fun functionName(): SkyFunctionName = FUNCTION_NAME

    companion object {
        val FUNCTION_NAME: SkyFunctionName = SkyFunctionName.createHermetic("DEPENDENCY_ARTIFACT")
    }
}
