/*
 * Reads the track title, cover image, duration and one preview link from an mp3 page, and returns
 * them as a VideoInfo with a single download.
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

public class FourSharedMp3Extractor extends BaseExtractor {
    public  FourSharedMp3Extractor(){
        super("4shared.com","/mp3/.*/.*\\.html?");
    }

    @Override
    VideoInfo extractVideoInfo(Document doc, Map<String, Object> extras) throws VideoExtractorException, IOException {
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setTitle(JsoupUtils.selectText(doc,"#d1_trackNameLabel"));
        videoInfo.setThumbnail(JsoupUtils.selectAttr(doc,"#d1_smallCoverImg","data-default-bg"));
        // The duration text is in milliseconds and integer division truncates, so "215400" gives
        // 215. Empty or non-numeric text makes Integer.valueOf throw NumberFormatException.
        videoInfo.setDuration(Integer.valueOf(doc.select(".jsD1Duration").text()) / 1000);
        DownloadInfo downloadInfo = DownloadInfos.create(doc.select(".jsD1PreviewUrl").text(), doc.location());
        videoInfo.setDownloadInfoList(Collections.singletonList(downloadInfo));
        return videoInfo;
    }
}
