/*
 * Pairs the usernameProperty and passwordProperty strings carried by a RepositoryEntry.
 */
package com.android.tools.lightbuild.internal.api.dsl

data class RepositoryCredentials(
    val usernameProperty: String,
    val passwordProperty: String
)
