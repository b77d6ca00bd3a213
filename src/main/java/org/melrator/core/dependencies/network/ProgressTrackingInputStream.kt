/*
 * Passes reads through to a wrapped stream while keeping a running byte total, and calls the
 * listener's progress callback once at least 8192 bytes have built up since the last report or
 * when the total reaches contentLength.
 */
package org.melrator.core.dependencies.network

import java.io.InputStream
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate

/**
 * A wrapper InputStream that tracks download progress and reports it to [ResolutionListener].
 */
internal class ProgressTrackingInputStream(
    private val delegate: InputStream,
    private val contentLength: Long,
    private val listener: ResolutionListener?,
    private val coordinate: MavenCoordinate,
    private val version: String,
    private val fileName: String,
) : InputStream() {
    private var bytesReadTotal: Long = 0
    private var lastReportedBytes: Long = 0
    private val reportThreshold: Long = 8192 // Every 8KB

    private fun reportProgress() {
        // For example, contentLength 20000 read in 8192-byte chunks reports at 8192, 16384 and
        // 20000, the last because it equals the total.
        if (bytesReadTotal - lastReportedBytes >= reportThreshold || bytesReadTotal == contentLength) {
            lastReportedBytes = bytesReadTotal
            listener?.onDownloadProgress(coordinate, version, fileName, bytesReadTotal, contentLength)
        }
    }

    override fun read(): Int {
        val b = delegate.read()
        // A -1 end-of-stream result is neither counted nor reported.
        if (b != -1) {
            bytesReadTotal++
            reportProgress()
        }
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val read = delegate.read(b, off, len)
        if (read != -1) {
            bytesReadTotal += read
            reportProgress()
        }
        return read
    }

    override fun close() {
        delegate.close()
    }
}
