/*
 * Short-circuits the chain with a cached result for requests whose isEnabled is false. It looks
 * the page URL up in SourceStrippedCache and keeps the entry only if it is usable at the current
 * EXTRACT_POS. It then marks the video info as DISTRIBUTE and returns without calling proceed.
 * Every other case continues down the chain.
 */
package app.extractor.chain

import android.text.TextUtils
import android.util.Log
import app.extract.core.SourceStrippedCache
import com.pelnevel.premium.plugin.models.ExtractResult
import com.pelnevel.premium.plugin.models.PageContext
import com.pelnevel.premium.plugin.models.VideoInfo

/**
 * 检查缓存, 命中且可用时直接返回并标记来源为 DISTRIBUTE
 */
class ValidateInterceptor : ExtractorStep {
    override fun process(chain: ExtractorStep.ExtractorChain): ExtractResult? {
        val request = chain.request()
        val pageContext: PageContext = request.context
        // Enabled requests never consult the cache and always proceed.
        if (!request.isEnabled) {
            val result =
                lookup(pageContext, pageContext.url)
            if (result != null) {
                Log.d("Distributed", "Hit cache. pos: ${pageContext.getExtra("EXTRACT_POS")}, url: ${pageContext.url}")
                val videoInfo = result.videoInfo
                videoInfo.extractFrom = VideoInfo.ExtractFrom.DISTRIBUTE
                return result
            }
        }
        return chain.proceed(request)
    }

    private fun lookup(context: PageContext, url: String): ExtractResult? {
        val result = SourceStrippedCache.get(url)
        if (result != null) {
            return if (isUsable(context, result)) result else null
        }
        return null
    }

    // 有更多数据时仅在 play 或 preload 位置可用
    private fun isUsable(context: PageContext, result: ExtractResult): Boolean {
        // A cached result with no videoInfo is never served.
        val videoInfo = result.videoInfo ?: return false
        if (!videoInfo.hasMoreData()) return true
        val pos = context.getExtra("EXTRACT_POS") as? String
        // For example, with more data present, pos "list" or a missing pos yields false, because
        // TextUtils.equals returns false against null.
        return TextUtils.equals("play", pos) || TextUtils.equals("preload", pos)
    }
}
