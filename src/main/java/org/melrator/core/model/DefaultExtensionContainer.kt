package org.melrator.core.model

import com.android.tools.lightbuild.internal.api.ExtensionContainer

/**
 * Registry of extensions added by plugins, kept in registration order.
 *
 * Supports two creation patterns:
 *  - create(name, SomeClass::class.java)
 *  - create(name, SomeClass::class.java, arg1, arg2) — passes constructor args
 */
class DefaultExtensionContainer : ExtensionContainer {

    /**
     * mutableMapOf keeps insertion order, so iteration follows registration order. Creating under
     * an existing name replaces the value but keeps that name's first position.
     */
    private val extensions = mutableMapOf<String, Any>()

    /**
     * Create an extension instance and register it under [name].
     *
     * Instantiates [type] through the first public constructor whose arity matches
     * the number of [constructionArguments] provided.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> create(name: String, type: Class<T>, vararg constructionArguments: Any): T {
        // Find a constructor matching the provided argument count
        val instance = type.constructors
            .firstOrNull { it.parameterCount == constructionArguments.size }
            ?.newInstance(*constructionArguments)
            ?: throw IllegalArgumentException("No matching constructor for ${type.name}")

        // A repeated name silently overwrites the earlier instance. Constructors are picked only
        // by argument count, not argument types.
        extensions[name] = instance
        return instance as T
    }

    /**
     * Retrieve a previously-registered extension by name.
     *
     * @throws IllegalArgumentException if no extension with that name exists.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> getByName(name: String): T {
        // This cast is unchecked, so a wrong T fails later with ClassCastException where the
        // caller uses the result.
        return (extensions[name]
            ?: throw IllegalArgumentException("Extension $name not found"))
            as T
    }

    /**
     * Safe lookup - returns null instead of throwing for missing extensions.
     */
    override fun findByName(name: String): Any? {
        return extensions[name]
    }
}
