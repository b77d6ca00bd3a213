package org.melrator.android.cli.distribution

/**
 * Downloads a Lume distribution for the given [version].
 */
interface LumeDistributionDownloader {
  fun download(version: String): Boolean
}
