/*
 * Wraps an Android LruCache keyed by URL, so extract results are evicted when the least recently
 * used slot is needed and are also dropped lazily once expired.
 */
package app.extract.core

import android.util.LruCache
import com.pelnevel.premium.plugin.models.ExtractResult

abstract class ExtractResultCache(size: Int) : CacheLifecycle {
    private val cache = LruCache<String, ExtractResult>(size)

    open fun get(url: String): ExtractResult? {
        val result = cache.get(url) ?: return null
        // Expiry is only checked on read, so an expired entry keeps its LRU slot until a lookup
        // finds it and reports a miss.
        if (result.isExpired) { // 删除过期的
            cache.remove(url)
            return null
        }
        return result
    }

    open fun put(url: String, result: ExtractResult) {
        cache.put(url, result)
    }
}
