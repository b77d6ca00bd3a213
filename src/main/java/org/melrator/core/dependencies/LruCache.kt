package org.melrator.core.dependencies

import java.util.LinkedHashMap

// Access-ordered map that evicts the least recently used entry once maxSize is exceeded
internal class LruCache<K, V>(
    private val maxSize: Int
) : LinkedHashMap<K, V>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean {
        // Runs after each insertion; with maxSize 2, adding a third key evicts the least recently
        // accessed one.
        return size > maxSize
    }
}
