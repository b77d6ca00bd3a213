/*
 * A serializable sealed marker interface with no members, so its implementations are serialized
 * polymorphically.
 */
package org.melrator.ide.api.model.schema

import kotlinx.serialization.Serializable

@Serializable
public sealed interface PlatformInfo
