package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.Project

/**
 * Interface to be implemented by plugins.
 */
interface Plugin {

    /**
     * Preliminary initialization of model objects configured by a capability, using the raw configuration values.
     */
    fun initialize(project: Project, metadata: CapabilityType, rawConfig: Map<String, Any?>)

    /**
     * Actual application of configuration values.
     */
    fun apply(project: Project, metadata: CapabilityType)
}
