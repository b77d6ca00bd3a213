/*
 * Lets callers register named producers whose configure block returns an Action.
 */
package com.android.tools.lightbuild.internal.api.skyframe.artifact

interface MultipleArtifactHandle<T : FileSystemType> {
    fun addProducer(name: String, configure: OutputSlot<T>.() -> Action)
}
