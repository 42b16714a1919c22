/*
 * Reuses cached extraction results and stores fresh ones in the shared ExtractCache, keyed by page
 * URL. When the request is not enabled, it first looks in the cache. If the entry passes the
 * usability and freshness checks, it returns that entry marked as coming from the cache and does
 * not run later steps. Otherwise it wraps the request's partial-result listener so each partial
 * result is cached before being forwarded, runs the rest of the chain, and caches the final
 * result. On that path, cacheIfValid gates what is stored, forwarded or returned.
 */
package app.extractor.chain;

import android.text.TextUtils;

import app.extract.core.ExtractCache;
import app.extract.core.ExtractRequest;
import app.extractor.util.CollectionUtils;

import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.Format;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.models.VideoInfo;

import java.util.Iterator;
import java.util.List;

public class CachingExtractor implements ExtractorStep {
    /**
     * Fills an empty source with the page URL, then stores the result only when its VideoInfo is
     * usable and came from the network, and reports whether it stored it. An empty URL, a null
     * result or a null VideoInfo gives false with nothing changed. A usable result marked CACHE is
     * also rejected, so it is neither stored again nor passed on.
     */
    private boolean cacheIfValid(PageContext context, ExtractResult result) {
        String url = context.getUrl();
        if (TextUtils.isEmpty(url)) return false;
        VideoInfo info = result != null ? result.getVideoInfo() : null;
        boolean reusable = (info != null);
        if (reusable) {
            if (TextUtils.isEmpty(info.getSource())) {
                info.setSource(context.getUrl());
            }
            if (VideoInfo.isUsable(info)) {
                if (info.getExtractFrom() == VideoInfo.ExtractFrom.NETWORK) {
                    ExtractCache.INSTANCE.put(url, result);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ExtractResult process(ExtractorChain chain) throws Exception {
        ExtractRequest request = chain.request();
        PageContext context = request.getContext();
        boolean enabled = request.isEnabled();
        PartialResultListener listener = request.getListener();
        // The cache is consulted only when the request is not enabled; an enabled request always
        // runs the chain.
        if (!enabled) {
            ExtractResult result = loadFromCache(context, context.getUrl());
            if (result != null) {
                // isUsable has already rejected a null VideoInfo, and marking the result CACHE
                // records where it came from.
                result.getVideoInfo().setExtractFrom(VideoInfo.ExtractFrom.CACHE);
                return result;
            }
        }
        // The original listener is captured before being replaced, so downstream steps see only
        // the wrapper, and a partial result that cacheIfValid rejects is never forwarded.
        request.setListener(new PartialResultListener() {
            @Override
            public void onPartialResult(ExtractResult result) {
                // cache each partial result
                if (cacheIfValid(context, result)) {
                    // dispatch partial result if needed
                    if (listener != null) {
                        listener.onPartialResult(result);
                    }
                }
            }
        });
        ExtractResult result = chain.proceed(request);
        // A result that is null, unusable or not from the network makes this step return null
        // instead of the result.
        if (cacheIfValid(context, result)) {
            return result;
        }
        return null;
    }


    private ExtractResult loadFromCache(PageContext context, String url) {
        ExtractResult result = ExtractCache.INSTANCE.get(url);
        if (result != null && this.isUsable(context, result)) {
            return result;
        } else {
            return null;
        }
    }


    /**
     * A VideoInfo with no more data is always usable. Otherwise a Boolean fast_mode extra decides
     * on its own (true accepts, false rejects), and freshness from isStale matters only when that
     * extra is absent.
     */
    private boolean isUsable(PageContext context, ExtractResult result) {
        VideoInfo videoInfo = result.getVideoInfo();
        if (videoInfo == null) {
            return false;
        }
        //if videoInfo has no more data just return true
        if (!videoInfo.hasMoreData()) {
            return true;
        } else {
            Object fastMode = context.getExtra("fast_mode");
            // "fast mode" view videoInfo more data is not needed
            return fastMode instanceof Boolean ? (Boolean) fastMode : !isStale(context, videoInfo);
        }
    }

    // false only when a download task's first format has not yet expired
    private boolean isStale(PageContext context, VideoInfo videoInfo) {
        // A null argument, a missing or zero creation time, an unplayable VideoInfo, or the
        // absence of any non-null format all count as stale.
        if (context != null && videoInfo != null) {
            Object createTime = context.getExtra("DOWNLOAD_TASK_CREATE_TIME");
            boolean hasCreateTime = createTime instanceof Long && (Long) createTime != 0L;
            if (hasCreateTime && videoInfo.isPlayable()) {
                List<Format> formats = videoInfo.getFormats();
                Format first = null;
                if (!CollectionUtils.isEmpty(formats)) {
                    Iterator<Format> iterator = formats.iterator();
                    while (iterator.hasNext()) {
                        Format format = iterator.next();
                        if (format != null) {
                            first = format;
                            break;
                        }
                    }
                }

                if (first != null) {
                    long expireTime = first.getExpireTime();
                    // expireTime is in seconds and a 60-second margin is taken off. With
                    // expireTime 1000, the format stays fresh only while the clock reads below
                    // 940000 ms.
                    if (expireTime > 0 && (expireTime - 60) * 1000 > System.currentTimeMillis()) {
                        return false;
                    }
                }
            }
        }
        return true;

    }
}
