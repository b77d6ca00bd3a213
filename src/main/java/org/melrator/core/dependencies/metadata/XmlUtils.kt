package org.melrator.core.dependencies.metadata

import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * DOM helpers shared by the POM and maven-metadata.xml parsers. Only direct children are looked
 * at, so a nested element of the same name is never picked up.
 */
internal object XmlUtils {
    /** The first direct child element named [name], or null. */
    fun getChildNode(parent: Node, name: String): Element? {
        // Text and comment nodes are skipped; the first matching element wins, so later duplicates
        // are ignored.
        val children = parent.childNodes
        for (i in 0 until children.length) {
            val child = children.item(i)
            if (child is Element && child.nodeName == name) return child
        }
        return null
    }

    /** The trimmed text of the first direct child element named [name], or null if there is none. */
    fun getElementText(parent: Node, name: String): String? = getChildNode(parent, name)?.textContent?.trim()
}
