package org.melrator.core.dependencies.metadata

/**
 * Represents the Maven version collection and versioning information parsed from maven-metadata.xml.
 *
 * @property groupId The Maven group ID of the artifact.
 * @property artifactId The Maven artifact ID of the dependency.
 * @property latestVersion The 'latest' version declared in metadata.
 * @property releaseVersion The 'release' version declared in metadata.
 * @property versions A list of all available versions listed under the 'versions' tag.
 * @property snapshotTimestamp Timestamp of the latest snapshot build.
 * @property snapshotBuildNumber Build number of the latest snapshot.
 */
internal data class MavenMetadata(
    val groupId: String,
    val artifactId: String,
    val latestVersion: String?,
    val releaseVersion: String?,
    val versions: List<String>,
    val snapshotTimestamp: String? = null,
    val snapshotBuildNumber: String? = null
)
