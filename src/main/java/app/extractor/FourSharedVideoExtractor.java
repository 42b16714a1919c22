/*
 * Builds a VideoInfo with a single download from a video page, taking the title from the file name
 * and the link from the HTML5 player's source.
 */
package app.extractor;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;

import app.video.extractor.VideoExtractorException;
import app.extractor.util.DownloadInfos;
import app.extractor.util.JsoupUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class FourSharedVideoExtractor extends BaseExtractor {
    public FourSharedVideoExtractor(){
        super("4shared.com","/video/.*/.*\\.htm");

    }

    @Override
    VideoInfo extractVideoInfo(Document doc, Map<String, Object> extras) throws VideoExtractorException, IOException {
        VideoInfo videoInfo = new VideoInfo();
        // String.replace removes every ".avi", not only a trailing one; for example, "clip.avi"
        // becomes "clip".
        videoInfo.setTitle(JsoupUtils.selectText(doc,".fileName").replace(".avi",""));
        // Document is a Jsoup Element, so the cast always succeeds.
        DownloadInfo downloadInfo = DownloadInfos.create(JsoupUtils.selectAttr((Element) doc,"#html5Player video source","src"),doc.location());
        videoInfo.setDownloadInfoList(Collections.singletonList(downloadInfo));
        return videoInfo;
    }
}
