/*
 * Base for artifacts looked up as collections, identifying each by its runtime class and name.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

abstract class MultipleArtifact<T : FileSystemType>(override val kind: FileSystemKind<T>) :
        Artifact<T> {

    override val name: String get() = super<Artifact>.name

    /**
     * Equal only when runtime class and name both match; hashCode mixes the same two.
     */
    override fun equals(other: Any?) =
            this === other ||
                    (other != null && javaClass == other.javaClass && name == (other as Artifact<*>).name)

    override fun hashCode() = 31 * javaClass.hashCode() + name.hashCode()
    override fun toString() = name
}
