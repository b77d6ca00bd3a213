package org.melrator.core.dependencies.network

import java.net.InetSocketAddress
import java.net.Socket

/**
 * Internal network utility to detect if an actual internet connection is available
 * by opening a TCP connection to public DNS servers (8.8.8.8, 8.8.4.4, 1.1.1.1) on port 53.
 */
internal object NetworkService {
    /**
     * Null means no check has run yet. These fields are plain vars with no synchronization, so
     * concurrent callers may each probe the network.
     */
    private var isNetworkAvailableCache: Boolean? = null
    private var lastNetworkCheckTime: Long = 0

    /**
     * Checks if an actual internet connection is available.
     * Result is cached for 60 seconds to avoid excessive socket creation.
     *
     * @return true if internet is reachable, false otherwise.
     */
    fun isOnline(): Boolean {
        val currentTime = System.currentTimeMillis()
        // A cached result is reused for 60 s. A failed check is cached too, so going back online
        // can take up to a minute to notice.
        if (isNetworkAvailableCache != null && (currentTime - lastNetworkCheckTime) < 60000) {
            return isNetworkAvailableCache!!
        }

        val addresses = listOf("8.8.8.8", "8.8.4.4", "1.1.1.1")
        var result = false
        // Stops at the first host that accepts a connection. When all are unreachable, the worst
        // case is about 3 s of timeouts.
        for (addr in addresses) {
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(addr, 53), 1000) // 1000ms timeout
                    result = true
                }
            } catch (_: Exception) {
                // Ignore and try next address
            }
            if (result) break
        }

        isNetworkAvailableCache = result
        lastNetworkCheckTime = currentTime
        return result
    }
}
