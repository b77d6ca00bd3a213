/*
 * Loads a YAML file into a generic string-keyed map with SnakeYAML's SafeConstructor and a
 * LumeYamlResolver. parseGeneric never throws on bad input: a missing, blank or unparsable file,
 * or a root that is not a mapping, each yields an empty map. Callers therefore see absent keys
 * rather than errors.
 */
package org.melrator.android.cli.config

import com.android.tools.lightbuild.private_.api.LumeYamlResolver
import java.io.File

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.representer.Representer

object YamlParser {
    private fun createSnakeYaml(): Yaml {
        val loaderOptions = LoaderOptions()
        val constructor = SafeConstructor(LoaderOptions())
        val representer  = Representer(DumperOptions())
        val dumperOptions = DumperOptions()
        return Yaml(constructor, representer, dumperOptions, loaderOptions, LumeYamlResolver())
    }

    fun parseGeneric(file: File): Map<String, Any> {
        if (!file.exists()) return emptyMap()
        val content = file.readText()
        if (content.isBlank()) return emptyMap()
        return try {
            val snake = createSnakeYaml()
            val raw = snake.load<Any>(content)
            // The cast only checks that the root is a Map; its key and value types stay unchecked.
            @Suppress("UNCHECKED_CAST")
            (raw as? Map<String, Any>) ?: emptyMap()
        } catch (e: Exception) {
            // Unparsable YAML is treated as an empty document.
            emptyMap()
        }
    }
}
