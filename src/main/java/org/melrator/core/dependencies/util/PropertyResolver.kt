/*
 * Expands ${key} placeholders in property values using other entries of the same map:
 * resolveProperties calls substitute on every value until a pass changes nothing.
 */
package org.melrator.core.dependencies.util

internal object PropertyResolver {
    /**
     * Captures the text between ${ and the first following }, so ${a.b} gives the key a.b, while
     * an empty ${} never matches.
     */
    private val propertyRegex = Regex("""\$\{([^}]+)}""")

    // Repeats substitution so nested references resolve, capped at 10 passes.
    fun resolveProperties(props: Map<String, String>): Map<String, String> {
        val resolved = props.toMutableMap()
        var changed = true
        var iterations = 0
        while (changed && iterations < 10) {
            changed = false
            // Iterating a snapshot lets entries be written back during the pass, and later entries
            // in the same pass already see earlier replacements.
            resolved.toList().forEach { (k, v) ->
                if (v.contains("\${")) {
                    val newVal = substitute(v, resolved)
                    if (newVal != v) {
                        resolved[k] = newVal
                        changed = true
                    }
                }
            }
            // Placeholders still unresolved after the cap stay in the returned values as text.
            iterations++
        }
        return resolved
    }

    // Unknown keys are left as their original ${...} text.
    fun substitute(text: String, properties: Map<String, String>): String {
        if (!text.contains("\${")) return text
        return propertyRegex.replace(text) { matchResult ->
            val key = matchResult.groupValues[1]
            properties[key] ?: matchResult.value
        }
    }
}
