/*
 * Describes one dependency edge from a named module to a target, which is one of three closed
 * kinds that all carry a name, a scope and an exported flag. kotlinx.serialization encodes the
 * target polymorphically.
 */
package org.melrator.ide.api.model.schema

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DependencyInfo(
    val fromModuleName: String,
    val toTarget: DependencyTarget,
) {
    /**
     * Enum values serialize by constant name, so renaming one breaks existing data.
     */
    enum class Scope {
        COMPILE, RUNTIME, PROVIDED
    }

    /**
     * The target's encoded form carries a type tag naming its subtype, and decoding uses that tag
     * to pick the subtype.
     */
    @Serializable
    sealed interface DependencyTarget {
        val name: String
        val scope: Scope
        val exported: Boolean

        @Serializable
        @SerialName("library")
        data class Library(
            override val name: String,
            override val scope: Scope,
            override val exported: Boolean = false,
        ) : DependencyTarget

        @Serializable
        @SerialName("module")
        data class Module(
            override val name: String,
            override val scope: Scope,
            override val exported: Boolean = false,
        ) : DependencyTarget

        @Serializable
        @SerialName("androidLibrary")
        data class AndroidLibrary(
            override val name: String,
            override val scope: Scope,
            override val exported: Boolean = false,
        ) : DependencyTarget
    }
}
