/*
 * Reads results with the extract_from query parameter stripped from the lookup URL. Because put is
 * inherited unchanged, entries must already be stored under the stripped URL for a lookup to find
 * them.
 */
package app.extract.core

import com.pelnevel.premium.plugin.common.ExtractUrlUtils
import com.pelnevel.premium.plugin.models.ExtractResult

object SourceStrippedCache : ExtractResultCache(100) {
    private fun stripSource(url: String): String {
        return ExtractUrlUtils.removeQueryParam(url, "extract_from")
    }

    override fun get(url: String): ExtractResult? {
        return super.get(stripSource(url))
    }
}
