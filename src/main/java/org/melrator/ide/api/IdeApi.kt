/*
 * Opens a project path as a ProjectModel backed by ProjectModelV2Impl.
 */
package org.melrator.ide.api

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.ProblemReporter
import java.nio.file.Path
import org.melrator.ide.impl.ProjectModelV2Impl

/**
 * Instances come only from create(), because the constructor is private.
 */
class IdeApi private constructor() {

    fun openProject(
        projectPath: Path,
        reporter: ProblemReporter = DefaultProblemReporter(),
        apiClassLoader: ClassLoader = IdeApi::class.java.classLoader,
    ): ProjectModel {
        // Builds a fresh model on each call from the path and reporter.
        return ProjectModelV2Impl(
            projectPath = projectPath,
            reporter = reporter,
        )
    }

    companion object {
        fun create(): IdeApi = IdeApi()
    }
}
