/*
 * Reads the JSON in the first script#playerParamsJSON element and turns each element of its
 * "sources" array into a download entry for the page, after the basic page info is filled in. A
 * missing script, malformed JSON or an empty sources array each end in VideoExtractorException.
 */
package app.extractor;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;

import app.video.extractor.VideoExtractorException;
import app.extractor.util.CollectionUtils;
import app.extractor.util.DownloadInfos;
import app.extractor.util.ExtractorHelper;
import app.extractor.util.ExtractorLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaTubeExtractor extends BaseExtractor {
    public MetaTubeExtractor() {
        super("metatube.com", "/[a-z]{2}/videos/\\d+/.+");
    }

    @Override
    VideoInfo extractVideoInfo(Document document, Map<String, Object> params) throws VideoExtractorException, IOException {
        VideoInfo videoInfo = new VideoInfo();

        ExtractorHelper.fillBasicInfo(document, videoInfo);

        Element script = document.select("script#playerParamsJSON").first();
        if (script != null) {
            try {
                JSONObject obj = new JSONObject(script.html());
                JSONArray sources = obj.getJSONArray("sources");

                List<DownloadInfo> downloadInfoList = new ArrayList<>();
                for (int i = 0; i < sources.length(); i++) {
                    // Each array element is read as a string and handed to DownloadInfos.create
                    // with the page location.
                    DownloadInfo downloadInfo = DownloadInfos.create(sources.getString(i), document.location());
                    downloadInfoList.add(downloadInfo);
                }

                videoInfo.setDownloadInfoList(downloadInfoList);
            } catch (JSONException e) {
                // Keeps the JSONException as the cause, so the parse error stays visible.
                throw new VideoExtractorException("parse download info failed", e);
            }
        } else {
            ExtractorLog.error("cannot find script");
            throw new VideoExtractorException("cannot find script");
        }

        // An empty sources array produces an empty list rather than an error above, so it is
        // caught here.
        if (CollectionUtils.isEmpty(videoInfo.getDownloadInfoList())) {
            throw new VideoExtractorException("download info is empty");
        }

        return videoInfo;
    }
}
