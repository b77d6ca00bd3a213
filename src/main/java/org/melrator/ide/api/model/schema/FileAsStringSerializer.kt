/*
 * Converts File values to and from plain strings. Both directions read the system property named
 * by SERIALIZE_RELATIVE_TO_DIR_KEY on every call. When it is set, serialize writes paths relative
 * to that root and deserialize resolves them against it. Otherwise the raw path passes through
 * unchanged.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object FileAsStringSerializer : KSerializer<File> {

    const val SERIALIZE_RELATIVE_TO_DIR_KEY = "lume.serialize.relative.to"

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "java.io.File",
        PrimitiveKind.STRING,
    )

    override fun serialize(encoder: Encoder, value: File) {
        val root = System.getProperty(SERIALIZE_RELATIVE_TO_DIR_KEY)?.let { File(it) }
        if (root == null) {
            encoder.encodeString(value.path)
        } else {
            val absoluteFile = value.absoluteFile
            val absoluteRoot = root.absoluteFile
            // File.startsWith compares whole path components, so root /a/b matches /a/b/c but not
            // /a/bc. A file outside the root fails with IllegalStateException.
            if (absoluteFile.startsWith(absoluteRoot)) {
                // For example, root /work and file /work/out/app give out/app.
                val relative = absoluteFile.relativeTo(absoluteRoot).path
                encoder.encodeString(relative)
            } else {
                error("Unexpected path $value. Absolute file: $absoluteFile. Root: $absoluteRoot")
            }
        }
    }

    override fun deserialize(decoder: Decoder): File {
        val root = System.getProperty(SERIALIZE_RELATIVE_TO_DIR_KEY)?.let { File(it) }
        val path = decoder.decodeString()
        return if (root == null) {
            File(path)
        } else {
            val fileFromPath = File(path)
            // Absolute strings are rejected, because resolve would return them unchanged and
            // ignore the root.
            check(!fileFromPath.isAbsolute) {
                "Unexpected absolute path ${fileFromPath.path}"
            }
            root.resolve(fileFromPath)
        }
    }
}
