/*
 * Extracts by following a page's embedded player. fetchIframeSrc loads the page with a fixed
 * mobile user agent and returns the src of the first iframe in the post body, and extract hands
 * that URL to youtubeSite or dailymotionSite. The page context's URL is swapped for the iframe URL
 * during delegation and restored afterwards. No injection code is passed to the base class, so
 * getInjectionCode returns null.
 */
package com.pelnevel.premium.plugin.sites;

import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.utils.HttpClientUtils;

import app.video.extractor.VideoExtractorException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.ArrayList;

public class TubeTamilSite extends AbstractSite {

    private static final String[] URL_PATTERNS = {"/[\\w-]+/[\\w-]+/[\\w-]+.html",
        "/[\\w-]+/[\\w-]+\\.html",
    };

    private final static String[] HOST_PATTERNS = {"(?:.*\\.)?tubetamil\\.com",};

    private final Youtube youtubeSite;
    private final DailymotionExtractor dailymotionSite;

    public TubeTamilSite(Youtube youtubeInstance, DailymotionExtractor dailyMotionSite) {
        super(null, HOST_PATTERNS, URL_PATTERNS);
        this.youtubeSite = youtubeInstance;
        this.dailymotionSite = dailyMotionSite;
    }

    private String fetchIframeSrc(String url) throws IOException, VideoExtractorException {
        String ua = (
            "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, " +
            "like Gecko) Version/9.0 Mobile/13B143 Safari/601.1"
        );
        String html = HttpClientUtils.fetch(url, ua);

        ArrayList<?> playboxs = Jsoup.parse(html).select("#content > div.post > div" +
                    ".entry > p > iframe");
        // A page without a matching iframe throws instead of returning an empty source.
        if (playboxs.isEmpty()) {
            throw new VideoExtractorException("not find iframe element. " + url);
        }
        return ((Element) playboxs.get(0)).attr("src");
    }

    @Override
    public ExtractResult extract(PageContext pageContext, PartialResultListener listener)
        throws Exception {
        String originalUrl = pageContext.getUrl();
        String iframeSrc = fetchIframeSrc(originalUrl);
        if (iframeSrc.startsWith("//")) {
            iframeSrc = "https:" + iframeSrc;
        }
        // The delegates read the URL from pageContext, so it is replaced here; the finally block
        // restores it even when a delegate throws, leaving the caller's context unchanged.
        pageContext.setUrl(iframeSrc);
        ExtractResult result = null;
        try {
            // The choice is a substring test on the whole URL; any other source throws.
            if (pageContext.getUrl().contains("youtube")) {
                result = youtubeSite.extract(pageContext, listener);
            } else if (pageContext.getUrl().contains("dailymotion")) {
                result = dailymotionSite.extract(pageContext, listener);
            } else {
                throw new VideoExtractorException("site not support. " + iframeSrc);
            }
        } finally {
            pageContext.setUrl(originalUrl);
        }
        return result;
    }
}
