/*
 * Gives one module access to its artifacts: use returns handles, while get and getAll pair
 * modulePath with the artifact to form lookup keys.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

interface Artifacts {
    val modulePath: String

    fun <T : FileSystemType> use(artifact: SingleArtifact<T>): SingleArtifactHandle<T>
    fun <T : FileSystemType> use(artifact: MultipleArtifact<T>): MultipleArtifactHandle<T>

    fun <T : FileSystemType> get(artifact: SingleArtifact<T>): ArtifactKey<T> =
        ArtifactKey(modulePath, artifact)

    fun <T : FileSystemType> getAll(artifact: MultipleArtifact<T>): ArtifactCollectionKey<T> =
        ArtifactCollectionKey(modulePath, artifact)
}
