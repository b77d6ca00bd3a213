/*
 * Contract for objects configured from a string-keyed map of non-null values.
 */
package com.android.tools.lightbuild.internal.api

interface ConfigurableExtension {
    fun configure(config: Map<String, Any>)
}
