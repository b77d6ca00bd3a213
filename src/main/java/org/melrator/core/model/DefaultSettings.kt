package org.melrator.core.model

import com.android.tools.lightbuild.internal.api.Settings
import com.android.tools.lightbuild.internal.api.artifacts.RepositoryHandler

/**
 * Concrete Settings implementation holding the repositories
 * declared in the settings build script.
 */
class DefaultSettings : Settings {
    private val repositoryHandler = DefaultRepositoryHandler()

    /**
     * Every read returns the same handler, so repositories added through it accumulate on this
     * Settings.
     */
    override val repositories: RepositoryHandler
        get() = repositoryHandler
}
