/*
 * Takes the numeric id from a /tiktok/video?id= URL, asks a list API for that id, and builds a
 * VideoInfo from the first object returned. Its download list has three fixed-quality MP4 entries
 * whose CDN path comes from the mapped sourceKey. A missing id, a blank body or an empty result
 * array each throw.
 */
package app.extractor;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;

import app.video.extractor.VideoExtractorException;
import app.video.extractor.ParseException;
import app.extractor.util.DownloadInfos;
import app.extractor.util.HttpUtil;
import app.extractor.util.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicalLyExtractor extends SiteFilter {
    /**
     * Same expression as the host pattern passed to the base class; group 1 is the video id.
     */
    private static final Pattern SHORT_TIKTOK_PATTERN = Pattern.compile("/tiktok/video\\?id=(\\d+).*");
    /**
     * Download entries follow this order, from highest to lowest.
     */
    private static final String[] qualities = new String[]{"720p", "480p", "360p"};

    public MusicalLyExtractor() {
        super("musical.ly", "/tiktok/video\\?id=(\\d+).*");
    }

    @Override
    @SneakyThrows
    public VideoInfo parseUri(URI uri, Map<String, Object> params) throws IOException, VideoExtractorException {
        VideoInfo info = new VideoInfo();
        Matcher matcher = SHORT_TIKTOK_PATTERN.matcher(StringUtils.defaultIfNull(uri.toString(), ""));
        if (matcher.find()) {
            String id = matcher.group(1);
            String url = String.format("http://api.videolist.example/video/simple/list?ids[]=%s", id);
            String body = HttpUtil.fetch(url);
            if (StringUtils.isBlank(body)) {
                throw new VideoExtractorException("");
            }
            JSONArray array = new JSONArray(body);
            if (array.length() == 0) {
                throw new ParseException("video not found");
            }
            JSONObject obj = array.getJSONObject(0);

            // Only the part before the first "-" feeds the meta key, followed by the numeric id;
            // "instagram-abc" with id 42 gives "instagram42".
            String sourceKey = obj.getString("sourceKey");
            String[] split = sourceKey.split("-");

            info.setExpires(-1);
            info.setTitle(obj.getString("title"));
            info.setThumbnail(obj.getJSONObject("cover").getString("large"));
            info.setDuration(obj.getInt("duration"));
            info.setMetaKey(split[0] + obj.getLong("id"));
            // matchesHost turns the key into a path prefix, so "youtube-abc" becomes "ytb-abc".
            info.setDownloadInfoList(buildDownloads(SourceKeys.matchesHost(sourceKey), obj.getString("url")));
        } else {
            throw new ParseException("video id not found");
        }
        return info;
    }

    /**
     * Builds one entry per quality, with the post's original URL as the page and a file named
     * "wm-wz-<quality>.mp4" under the sourceKey folder; key "ytb-abc" and quality "480p" give
     * ".../ytb-abc/wm-wz-480p.mp4". Each entry has size 0 and a tag equal to its quality.
     */
    private List<DownloadInfo> buildDownloads(String sourceKey, String postOriginalUrl) {
        List<DownloadInfo> downloadInfoList = new ArrayList<>();
        for (String quality : qualities) {
            DownloadInfo info = DownloadInfos.create(
                    quality,
                    "mp4",
                    postOriginalUrl,
                    String.format("http://cdn.videolist.example/%s/%s.mp4", sourceKey, "wm-wz-" + quality),
                    0);
            info.setTag(quality);
            info.setMime("video/mp4");
            info.setCodec(1);
            info.setQuality(DownloadInfo.Quality.heightOfLabel(quality));
            downloadInfoList.add(info);
        }

        return downloadInfoList;
    }
}
