package org.melrator.core.dependencies.handler

import org.melrator.core.dependencies.model.ArtifactType

/**
 * Registry for artifact handlers based on packaging type.
 */
internal object ArtifactHandlerRegistry {
    /**
     * The handlers keep no state, so one shared instance per type serves every call.
     */
    private val handlers = mapOf(
        ArtifactType.JAR to JarArtifactHandler(),
        ArtifactType.AAR to AarArtifactHandler(),
        ArtifactType.POM to PomArtifactHandler(),
    )

    /**
     * Retrieves the appropriate [ArtifactHandler] for the specified [ArtifactType].
     *
     * @param type The packaging type.
     * @return The corresponding handler instance.
     */
    fun getHandler(type: ArtifactType): ArtifactHandler {
        // Types missing from the map fall back to a new JAR handler, so the caller always gets a
        // handler and never null.
        return handlers[type] ?: JarArtifactHandler()
    }
}
