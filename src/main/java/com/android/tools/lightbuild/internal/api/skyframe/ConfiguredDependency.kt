/*
 * Models a module's dependencies as two immutable data classes under one sealed interface. Each
 * exposes an id and a DependencyScope, and the compile, runtime and exported flags are read from
 * that scope. withRuntime gives a variant with only the runtime flag changed.
 */
package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.DependencyScope
import java.io.File

/**
 * A dependency of a configured module: either a local module or an external Maven artifact.
 */
sealed interface ConfiguredDependency {
    val id: String
    val scope: DependencyScope

    val compile: Boolean
        get() = scope.compile

    val runtime: Boolean
        get() = scope.runtime

    val exported: Boolean
        get() = scope.exported

    /**
     * If the flag already matches, the same instance is returned and nothing is copied. Otherwise
     * the exhaustive when copies the concrete subclass with an updated scope and keeps every other
     * field.
     */
    fun withRuntime(runtime: Boolean): ConfiguredDependency {
        if (this.runtime == runtime) {
            return this
        }

        return when (this) {
            is LocalModuleDependency -> copy(
                scope = scope.copy(runtime = runtime)
            )

            is ExternalMavenDependency -> copy(
                scope = scope.copy(runtime = runtime)
            )
        }
    }

    data class LocalModuleDependency(
        val modulePath: String,
        val moduleDir: File,
        val platform: String,
        override val scope: DependencyScope = DependencyScope.DEFAULT
    ) : ConfiguredDependency {
        override val id: String
            get() = modulePath
    }

    data class ExternalMavenDependency(
        val coordinate: String,
        val group: String,
        val artifact: String,
        val version: String,
        val isAar: Boolean,
        val aarFile: File? = null,
        val extractedDir: File? = null,
        val cachePath: String? = null,
        val extractedPath: String? = null,
        override val scope: DependencyScope = DependencyScope.DEFAULT
    ) : ConfiguredDependency {
        override val id: String
            get() = coordinate
    }
}
