/*
 * Declares the repository registration calls; the longer maven overload ignores name and both
 * property arguments.
 */
package com.android.tools.lightbuild.internal.api.artifacts

interface RepositoryHandler {
    fun mavenCentral()
    fun google()
    fun maven(url: String)
    fun maven(
        url: String,
        name: String? = null,
        usernameProperty: String? = null,
        passwordProperty: String? = null
    ) {
        // Only the URL is passed on.
        maven(url)
    }
}
