/*
 * Runs the rest of the chain first and then post-processes the result. When the request context
 * carries a non-empty String EXTRACT_POS extra and its URL passes isEligible, the download URL of
 * the preferred format and of each listed format gets that position as extract_pos.
 */
package app.extractor.chain

import android.net.Uri
import app.extractor.url.UrlUtils
import com.pelnevel.premium.plugin.models.ExtractResult
import com.pelnevel.premium.plugin.models.Format
import com.pelnevel.premium.plugin.models.VideoInfo

/**
 * 在资源中的 downloadUrl 上打上 'extract_pos' 参数
 */
class PrepareInterceptor : ExtractorStep {
    override fun process(chain: ExtractorStep.ExtractorChain): ExtractResult {
        val request = chain.request()
        // Proceeding comes before any check, so the tagging acts on the downstream result rather
        // than on the request.
        val result = chain.proceed(request)
        // The safe cast means an extra of any other type is treated as absent.
        val pos = request?.context?.getExtra("EXTRACT_POS") as? String
        if (pos.isNullOrEmpty()) return result
        if (!isEligible(request.context?.url)) return result
        val videoInfo = result.videoInfo
        tagPosition(videoInfo, pos)
        return result
    }

    private fun tagPosition(videoInfo: VideoInfo, pos: String) {
        tagFormat(videoInfo.preferredFormat, pos)
        // When formats is null, only preferredFormat is tagged.
        videoInfo.formats?.forEach {
            tagFormat(it, pos)
        }
    }

    private fun tagFormat(format: Format?, pos: String) {
        if (format == null) return
        var uri = Uri.parse(format.downloadUrl)
        // appendQueryParameter adds a value rather than replacing one. The removal runs first so
        // that repeated tagging of the same format does not leave two extract_pos values.
        uri = UrlUtils.removeQueryParam(uri, "extract_pos")
        val newUri = uri.buildUpon().appendQueryParameter("extract_pos", pos)
        format.downloadUrl = newUri.toString()
    }

    // 目前任何 url 都不满足条件
    private fun isEligible(url: String?): Boolean {
        val host = UrlUtils.getHost(url)
        if (host.isNullOrEmpty()) {
        }
        return false
    }
}
