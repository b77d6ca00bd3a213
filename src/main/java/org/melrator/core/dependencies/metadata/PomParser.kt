/*
 * Reads one POM from a stream into a PomDependencyInfo holding its parent reference, packaging,
 * resolved property table and the entries of its dependencies and dependencyManagement sections.
 * It first collects a raw property map from the project values, the inherited properties, the
 * POM's own properties and the parent values, and resolves that map once with PropertyResolver.
 * Every text read afterwards, including the parent coordinate, goes through the same resolved map.
 * The local helpers text, children and entries share that map and only look at direct child
 * elements.
 */
package org.melrator.core.dependencies.metadata

import java.io.InputStream
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.util.PropertyResolver
import org.w3c.dom.Element

/**
 * Parser for pom.xml files. Rejects DOCTYPE declarations and external entities.
 * `${...}` references are substituted from the POM's own properties, the inherited ones and the
 * `project.*` values; unknown keys are left as they are.
 */
internal object PomParser {
    fun parse(inputStream: InputStream, inheritedProperties: Map<String, String> = emptyMap()): PomDependencyInfo {
        val root = MavenMetadataParser.factory.get().newDocumentBuilder().parse(inputStream).documentElement

        // The parent values stay unsubstituted here because the property table does not exist yet;
        // they are substituted against it when the result is built.
        val parent = XmlUtils.getChildNode(root, "parent")
        val parentGroupId = parent?.let { XmlUtils.getElementText(it, "groupId") }
        val parentArtifactId = parent?.let { XmlUtils.getElementText(it, "artifactId") }
        val parentVersion = parent?.let { XmlUtils.getElementText(it, "version") }

        // Own project values come first so inherited ones (the module actually requested) win,
        // and the POM's own <properties> override the inherited properties of its parents.
        val rawProps = mutableMapOf<String, String>()
        (XmlUtils.getElementText(root, "groupId") ?: parentGroupId)?.let { rawProps["project.groupId"] = it }
        // Unlike groupId and version, artifactId has no fallback to the parent.
        XmlUtils.getElementText(root, "artifactId")?.let { rawProps["project.artifactId"] = it }
        (XmlUtils.getElementText(root, "version") ?: parentVersion)?.let { rawProps["project.version"] = it }
        rawProps.putAll(inheritedProperties)
        XmlUtils.getChildNode(root, "properties")?.let { propsNode ->
            val children = propsNode.childNodes
            for (i in 0 until children.length) {
                val child = children.item(i)
                if (child is Element) rawProps[child.nodeName] = child.textContent.trim()
            }
        }
        // The parent keys are written after the inherited and own properties, so they replace any
        // entry of the same name from either.
        parentGroupId?.let { rawProps["project.parent.groupId"] = it }
        parentVersion?.let { rawProps["project.parent.version"] = it }
        val props = PropertyResolver.resolveProperties(rawProps)
        // The text is trimmed and substituted. A missing element gives null, which each caller
        // below replaces with its own default.
        fun text(element: Element, name: String) = XmlUtils.getElementText(element, name)?.let { PropertyResolver.substitute(it, props) }

        // The direct child elements [name] of the element [listName] directly under [container].
        fun children(container: Element?, listName: String, name: String): List<Element> {
            val list = container?.let { XmlUtils.getChildNode(it, listName) } ?: return emptyList()
            val nodes = list.childNodes
            // Only elements with the wanted name are kept, so text, comment and differently named
            // child nodes of the list are skipped.
            return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().filter { it.nodeName == name }
        }

        // A missing groupId, artifactId or version becomes "", scope defaults to compile and type
        // to jar. optional is true only for the exact text "true", so "TRUE" gives false. A
        // missing part of an exclusion becomes "*".
        fun entries(container: Element?): List<PomDependencyEntry> = children(container, "dependencies", "dependency").map { dep ->
            PomDependencyEntry(
                groupId = text(dep, "groupId") ?: "",
                artifactId = text(dep, "artifactId") ?: "",
                version = text(dep, "version") ?: "",
                scope = text(dep, "scope") ?: "compile",
                type = text(dep, "type") ?: "jar",
                classifier = text(dep, "classifier"),
                optional = text(dep, "optional") == "true",
                exclusions = children(dep, "exclusions", "exclusion").map { ex ->
                    MavenCoordinate(text(ex, "groupId") ?: "*", text(ex, "artifactId") ?: "*")
                }
            )
        }

        // When there is no dependencyManagement element, entries gets null and gives an empty
        // list. Managed entries are read from its own nested dependencies element.
        return PomDependencyInfo(
            packaging = text(root, "packaging") ?: "jar",
            parentCoordinate = if (parentGroupId != null && parentArtifactId != null) {
                MavenCoordinate(PropertyResolver.substitute(parentGroupId, props), PropertyResolver.substitute(parentArtifactId, props))
            } else null,
            parentVersion = parentVersion?.let { PropertyResolver.substitute(it, props) },
            properties = props,
            dependencies = entries(root),
            dependencyManagement = entries(XmlUtils.getChildNode(root, "dependencyManagement"))
        )
    }
}
