package com.android.tools.lightbuild.internal.api.plugin

/**
 * turns a list of string to a camel-case version.
 * Only capitalize the first letter of words after the first.
 * So "A" "B" "C" becomes "aBC" and "a" "b" "c" becomes "aBC"
 *
 * @param capitalizeFirst whether the first item is capitalized.
 */
fun List<String>.toCamelCase(capitalizeFirst: Boolean = false): String =
    this.mapIndexed { index, s ->
        s.lowercase().let {
            // Only the first word may stay lowercase; every later word is capitalized, so
            // ["foo","BAR"] gives "fooBar", or "FooBar" when capitalizeFirst is set.
            if (index == 0 && !capitalizeFirst) {
                it
            } else {
                // Empty words pass through unchanged, since indexing it[0] would throw on them.
                if (it.isNotEmpty())
                    it[0].toString().uppercase() + it.substring(1)
                else
                    it
            }
        }
    }.joinToString("")
