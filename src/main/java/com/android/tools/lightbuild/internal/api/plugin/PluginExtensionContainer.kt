/*
 * Keeps a copy of a map of named extension objects, taken at construction, and looks them up by
 * name or by type. A type lookup tries an exact class match first and falls back to a single
 * instance match. Equality and hashing follow the map's entries.
 */
package com.android.tools.lightbuild.internal.api.plugin

public class PluginExtensionContainer(extensions: Map<String, Any> = emptyMap()) {
    private val extensions: Map<String, Any> = extensions.toMap()

    public val all: Map<String, Any> get() = extensions

    public fun get(name: String): Any? = extensions[name]

    /**
     * Returns the extension whose class is exactly [type]; otherwise the single extension
     * that is an instance of [type]. Throws if more than one extension matches.
     */
    @Suppress("UNCHECKED_CAST")
    public fun <T> get(type: Class<T>): T? {
        // An exact class match wins even when subclass instances also match, and if several share
        // that exact class the first in iteration order is returned without error.
        val exact = extensions.values.firstOrNull { it.javaClass == type }
        if (exact != null) return exact as T

        val matches = extensions.values.filter { type.isInstance(it) }
        if (matches.size > 1) {
            throw IllegalArgumentException(
                "Ambiguous extension lookup for type ${type.name}: matched ${matches.size} extensions (${matches.map { it.javaClass.name }})",
            )
        }
        // This is null when nothing matches.
        return matches.firstOrNull() as T?
    }

    public inline fun <reified T : Any> get(): T? = get(T::class.java)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PluginExtensionContainer) return false
        return extensions == other.extensions
    }

    override fun hashCode(): Int = extensions.hashCode()

    override fun toString(): String = "PluginExtensionContainer(extensions=$extensions)"

    public companion object {
        public val EMPTY: PluginExtensionContainer = PluginExtensionContainer(emptyMap())
    }
}
