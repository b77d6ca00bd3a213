/*
 * Parses a maven-metadata.xml stream into a MavenMetadata using a DOM parser built from a
 * per-thread factory that refuses DOCTYPE declarations and external entities. It reads groupId and
 * artifactId from the root element. It then reads latest, release, the snapshot timestamp and
 * build number, and the versions list from an optional versioning element.
 */
package org.melrator.core.dependencies.metadata

import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Parser for standard maven-metadata.xml files.
 * Rejects DOCTYPE declarations and external entities.
 */
internal object MavenMetadataParser {
    /**
     * ThreadLocal gives each thread its own factory, because DocumentBuilderFactory is not
     * guaranteed thread-safe. The features are applied once per thread, on its first get().
     */
    internal val factory = ThreadLocal.withInitial {
        DocumentBuilderFactory.newInstance().apply {
            // With this feature on, any document that contains a DOCTYPE makes parse throw instead
            // of being read.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        }
    }

    /**
     * Parses maven-metadata.xml from an [InputStream].
     *
     * @param inputStream The input stream of the maven-metadata.xml file.
     * @return Parsed [MavenMetadata] structure.
     */
    fun parse(inputStream: InputStream): MavenMetadata {
        val builder = factory.get().newDocumentBuilder()
        val doc = builder.parse(inputStream)
        val root = doc.documentElement

        // A missing groupId or artifactId becomes an empty string rather than null.
        val groupId = XmlUtils.getElementText(root, "groupId") ?: ""
        val artifactId = XmlUtils.getElementText(root, "artifactId") ?: ""

        val versioningNode = XmlUtils.getChildNode(root, "versioning")
        // These stay null when versioning, snapshot or the matching child element is absent.
        var latest: String? = null
        var release: String? = null
        var timestamp: String? = null
        var buildNumber: String? = null
        val versionsList = mutableListOf<String>()

        if (versioningNode != null) {
            latest = XmlUtils.getElementText(versioningNode, "latest")
            release = XmlUtils.getElementText(versioningNode, "release")

            val snapshotNode = XmlUtils.getChildNode(versioningNode, "snapshot")
            if (snapshotNode != null) {
                timestamp = XmlUtils.getElementText(snapshotNode, "timestamp")
                buildNumber = XmlUtils.getElementText(snapshotNode, "buildNumber")
            }

            val versionsNode = XmlUtils.getChildNode(versioningNode, "versions")
            if (versionsNode != null) {
                val vNodes = versionsNode.childNodes
                // Only direct children named "version" are kept, so whitespace text nodes are
                // skipped. Each value is trimmed, so "<version> 1.0 </version>" yields "1.0", and
                // blank entries are dropped. Document order and duplicates are preserved.
                for (i in 0 until vNodes.length) {
                    val vNode = vNodes.item(i)
                    if (vNode.nodeName == "version") {
                        val v = vNode.textContent.trim()
                        if (v.isNotEmpty()) {
                            versionsList.add(v)
                        }
                    }
                }
            }
        }

        return MavenMetadata(
            groupId = groupId,
            artifactId = artifactId,
            latestVersion = latest,
            releaseVersion = release,
            versions = versionsList,
            snapshotTimestamp = timestamp,
            snapshotBuildNumber = buildNumber
        )
    }
}
