package app.extractor.util;

import com.alvatix.video.videoextractor.model.VideoInfo;

import java.io.IOException;

import org.jsoup.nodes.Document;

/**
 * Fills a VideoInfo from the Open Graph meta tags of a page.
 */
public class ExtractorHelper {
    /**
     * Title from og:title and thumbnail from og:image; a missing tag leaves null.
     */
    public static void fillBasicInfo(Document document, VideoInfo videoInfo) throws IOException {
        // Both setters always run, so a title or thumbnail already set is overwritten, with null
        // when the tag is missing.
        videoInfo.setTitle(JsoupUtils.selectAttr(document, "meta[property=og:title]", "content"));
        videoInfo.setThumbnail(JsoupUtils.selectAttr(document, "meta[property=og:image]", "content"));
    }

    /**
     * Has the same effect as fillBasicInfo.
     */
    public static void fillMetaInfo(Document document, VideoInfo videoInfo) throws IOException {
        fillBasicInfo(document, videoInfo);
    }
}
