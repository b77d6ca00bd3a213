/*
 * Contract to create named extensions from a type and constructor arguments, then look them up by
 * name.
 */
package com.android.tools.lightbuild.internal.api

interface ExtensionContainer {
    fun <T> create(name: String, type: Class<T>, vararg constructionArguments: Any): T
    fun <T> getByName(name: String): T
    fun findByName(name: String): Any?
}
