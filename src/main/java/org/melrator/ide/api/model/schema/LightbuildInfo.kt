/*
 * A serializable record with one optional version string that defaults to null.
 */
package org.melrator.ide.api.model.schema

import kotlinx.serialization.Serializable

@Serializable
public data class LightbuildInfo(
    val version: String? = null,
)
