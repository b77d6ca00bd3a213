/*
 * Turns a Gradle module metadata JSON stream into immutable data classes: the component's
 * coordinate and version, plus each variant's attributes, dependencies, dependency constraints,
 * files, capabilities and its available-at redirect. parse is the only entry point and walks the
 * variants in document order, handing every dependency and constraint entry to parseDependency.
 * Both read string fields through primitiveContent. The optional listener gets warnings for
 * non-primitive attribute values and for a non-primitive endorseStrictVersions, while other wrong
 * JSON shapes make the kotlinx accessors throw. The object holds no state between calls.
 */
package org.melrator.core.dependencies.metadata

import com.android.tools.lightbuild.internal.api.Severity
import java.io.InputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.VersionConstraint

object GradleModuleMetadataParser {

    /**
     * Missing group or name become empty strings, while a missing version stays null.
     */
    data class Capability(
        val group: String,
        val name: String,
        val version: String?
    )

    /**
     * The extension in coordinate is inferred from the dependency's attributes, and endorsing
     * comes from endorseStrictVersions.
     */
    data class ModuleDependency(
        val coordinate: MavenCoordinate,
        val constraint: VersionConstraint,
        val exclusions: List<MavenCoordinate> = emptyList(),
        val requestedCapabilities: List<Capability> = emptyList(),
        val attributes: Map<String, String> = emptyMap(),
        val endorsing: Boolean = false
    )

    /**
     * size is 0 when the field is missing or is not a whole number, for example "12kb".
     */
    data class ModuleFile(
        val name: String,
        val url: String,
        val size: Long,
        val sha256: String? = null
    )

    /**
     * availableAtVersion is read on its own, so it can be non-null even when availableAt is null
     * because group or module is missing.
     */
    data class Variant(
        val name: String,
        val attributes: Map<String, String>,
        val dependencies: List<ModuleDependency>,
        val dependencyConstraints: List<ModuleDependency>,
        val files: List<ModuleFile> = emptyList(),
        val capabilities: List<Capability> = emptyList(),
        val availableAt: MavenCoordinate? = null,
        val availableAtVersion: String? = null
    )

    data class ModuleMetadata(
        val coordinate: MavenCoordinate,
        val version: String,
        val variants: List<Variant>
    )

    /**
     * Reads the whole stream into memory and closes the reader afterwards. Throws when there is no
     * component object, but a missing group, module or version becomes an empty string rather than
     * an error.
     */
    fun parse(inputStream: InputStream, listener: org.melrator.core.dependencies.ResolutionListener? = null): ModuleMetadata {
        val jsonString = inputStream.bufferedReader().use { it.readText() }
        /**
         * jsonObject throws if the document root is not a JSON object.
         */
        val root = Json.parseToJsonElement(jsonString).jsonObject

        val component = root["component"]?.jsonObject ?: throw IllegalArgumentException("Missing component object")
        val group = component.primitiveContent("group") ?: ""
        val module = component.primitiveContent("module") ?: ""
        val version = component.primitiveContent("version") ?: ""
        val coordinate = MavenCoordinate(group, module)

        /**
         * A document without a variants array yields a variant list that is empty, not an error.
         */
        val variantsArray = root["variants"]?.jsonArray ?: emptyList<JsonElement>()
        val variants = variantsArray.map { variantElem ->
            val variantObj = variantElem.jsonObject
            val name = variantObj.primitiveContent("name") ?: "unknown"

            // Non-primitive values are reported and dropped rather than failing the parse. A
            // numeric or boolean value keeps its JSON text, so 17 becomes "17" and true becomes
            // "true".
            val attributes = variantObj["attributes"]?.jsonObject?.entries?.mapNotNull { entry ->
                val value = entry.value
                if (value is JsonPrimitive) {
                    entry.key to value.content
                } else {
                    listener?.report(
                        "DependencyResolutionError",
                        Severity.WARNING,
                        "Unexpected JSON structure when parsing attribute in variant '$name' metadata for $group:$module. Expected a primitive value."
                    )
                    null
                }
            }?.toMap() ?: emptyMap()

            val availableAtObj = variantObj["available-at"]?.jsonObject
            // Produces a redirect only when both group and module are present. The classifier is
            // optional and may be null.
            val availableAtCoord = availableAtObj?.let {
                val g = it.primitiveContent("group")
                val m = it.primitiveContent("module")
                val c = it.primitiveContent("classifier")
                if (g != null && m != null) MavenCoordinate(g, m, c) else null
            }
            val availableAtVersion = availableAtObj?.primitiveContent("version")

            // mapNotNull drops entries that parseDependency rejects for lacking group or module.
            // An element that is not a JSON object throws instead.
            val dependencies = variantObj["dependencies"]?.jsonArray?.mapNotNull { depElem ->
                parseDependency(depElem.jsonObject, listener)
            } ?: emptyList()

            // Constraints go through the same parser as dependencies, so they also get an inferred
            // extension and a VersionConstraint.
            val dependencyConstraints = variantObj["dependencyConstraints"]?.jsonArray?.mapNotNull { depElem ->
                parseDependency(depElem.jsonObject, listener)
            } ?: emptyList()

            val files = variantObj["files"]?.jsonArray?.map { fileElem ->
                val fobj = fileElem.jsonObject
                ModuleFile(
                    name = fobj.primitiveContent("name") ?: "",
                    url = fobj.primitiveContent("url") ?: "",
                    size = fobj.primitiveContent("size")?.toLongOrNull() ?: 0L,
                    sha256 = fobj.primitiveContent("sha256")
                )
            } ?: emptyList()

            val capabilities = variantObj["capabilities"]?.jsonArray?.map { capElem ->
                val cobj = capElem.jsonObject
                Capability(
                    group = cobj.primitiveContent("group") ?: "",
                    name = cobj.primitiveContent("name") ?: "",
                    version = cobj.primitiveContent("version")
                )
            } ?: emptyList()

            Variant(
                name = name,
                attributes = attributes,
                dependencies = dependencies,
                dependencyConstraints = dependencyConstraints,
                files = files,
                capabilities = capabilities,
                availableAt = availableAtCoord,
                availableAtVersion = availableAtVersion
            )
        }

        return ModuleMetadata(coordinate, version, variants)
    }

    // Fails on values that are present but not primitives.
    private fun JsonObject.primitiveContent(key: String): String? {
        return this[key]?.jsonPrimitive?.content
    }

    /**
     * Returns null when group or module is missing, and the callers silently skip those entries.
     */
    private fun parseDependency(depObj: JsonObject, listener: org.melrator.core.dependencies.ResolutionListener? = null): ModuleDependency? {
        val group = depObj.primitiveContent("group") ?: return null
        val module = depObj.primitiveContent("module") ?: return null

        var requires: String? = null
        var strictly: String? = null
        var prefer: String? = null
        var rejects = mutableListOf<String>()

        // version may be an object holding requires, strictly, prefer and rejects, or a bare
        // string. For example "version": "1.2" sets only requires to "1.2". Any other shape, such
        // as an array, leaves every field null and rejects empty.
        val versionElem = depObj["version"]
        val versionObj = versionElem as? JsonObject
        if (versionObj != null) {
            requires = versionObj.primitiveContent("requires")
            strictly = versionObj.primitiveContent("strictly")
            prefer = versionObj.primitiveContent("prefer")
            // Each rejects entry must be a primitive, otherwise jsonPrimitive throws.
            versionObj["rejects"]?.jsonArray?.forEach { rejectElem ->
                rejects.add(rejectElem.jsonPrimitive.content)
            }
        } else if (versionElem is JsonPrimitive) {
            requires = versionElem.content
        }

        // A missing group or module becomes "*", so an exclude that names only a group matches
        // every module in that group.
        val excludes = depObj["excludes"]?.jsonArray?.map { ex ->
            val exObj = ex.jsonObject
            MavenCoordinate(
                groupId = exObj.primitiveContent("group") ?: "*",
                artifactId = exObj.primitiveContent("module") ?: "*"
            )
        } ?: emptyList()

        val requestedCapabilities = depObj["requestedCapabilities"]?.jsonArray?.map { capElem ->
            val cobj = capElem.jsonObject
            Capability(
                group = cobj.primitiveContent("group") ?: "",
                name = cobj.primitiveContent("name") ?: "",
                version = cobj.primitiveContent("version")
            )
        } ?: emptyList()

        val attributes = depObj["attributes"]?.jsonObject?.entries?.mapNotNull { entry ->
            val value = entry.value
            if (value is JsonPrimitive) {
                entry.key to value.content
            } else {
                listener?.report(
                    "DependencyResolutionError",
                    Severity.WARNING,
                    "Unexpected JSON structure when parsing attribute in metadata for dependency $group:$module. Expected a primitive value."
                )
                null
            }
        }?.toMap() ?: emptyMap()

        // Only these three attributes affect the inferred extension, and the full map is still
        // kept on the result.
        val category = attributes["org.gradle.category"]
        val libraryElements = attributes["org.gradle.libraryelements"]
        val artifactType = attributes["artifactType"]

        val endorsingElem = depObj["endorseStrictVersions"]
        // toBoolean is true only for the text "true" in any letter case. An absent value, a
        // non-primitive value or text like "yes" all give false.
        val endorsing = if (endorsingElem == null) {
            false
        } else if (endorsingElem is JsonPrimitive) {
            endorsingElem.content.toBoolean()
        } else {
            listener?.report(
                "DependencyResolutionError",
                Severity.WARNING,
                "Unexpected JSON structure when parsing 'endorseStrictVersions' property in metadata for dependency $group:$module. Expected a primitive boolean value."
            )
            false
        }

        // Platforms resolve to a pom, Android libraries to an aar, everything else to a jar.
        val inferredExt = when {
            // The platform check comes first, so a platform whose libraryelements is aar still
            // resolves to pom.
            category == "platform" || category == "enforced-platform" || category == "regular-platform" -> "pom"
            libraryElements == "aar" || artifactType == "aar" -> "aar"
            else -> "jar"
        }

        // The coordinate carries no classifier here, unlike the available-at coordinate built in
        // parse.
        return ModuleDependency(
            coordinate = MavenCoordinate(group, module, extension = inferredExt),
            constraint = VersionConstraint(
                requires = requires,
                strictly = strictly,
                prefer = prefer,
                reject = rejects
            ),
            exclusions = excludes,
            requestedCapabilities = requestedCapabilities,
            attributes = attributes,
            endorsing = endorsing
        )
    }
}
