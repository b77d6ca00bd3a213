/*
 * Computes lowercase hexadecimal SHA-1 and SHA-256 digests, either of a file's contents read as a
 * stream or of a byte array already in memory.
 */
package org.melrator.core.dependencies.util

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

internal object HashUtils {

    fun sha1(file: File): String = computeHash(file, "SHA-1")

    fun sha256(file: File): String = computeHash(file, "SHA-256")

    fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(bytes)
        // Each byte is formatted as its unsigned value padded to two hex digits, so -1 becomes
        // "ff" and a SHA-256 result is always 64 characters.
        return hash.joinToString("") { "%02x".format(it) }
    }

    // Returns an empty string when the file does not exist.
    private fun computeHash(file: File, algorithm: String): String {
        if (!file.exists()) return ""
        val digest = MessageDigest.getInstance(algorithm)
        Files.newInputStream(file.toPath()).use { input ->
            val buffer = ByteArray(8192)
            var bytesRead = input.read(buffer)
            while (bytesRead != -1) {
                // Only the bytes filled by this read are fed to the digest, because the last read
                // may fill just part of the buffer.
                digest.update(buffer, 0, bytesRead)
                bytesRead = input.read(buffer)
            }
        }
        val hash = digest.digest()
        return hash.joinToString("") { "%02x".format(it) }
    }
}
