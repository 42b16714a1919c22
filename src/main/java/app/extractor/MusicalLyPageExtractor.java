/*
 * Turns a short-video page into one MP4 download. parse forces a mobile Android user agent, and
 * the base template then fetches the page and calls extractVideoInfo. That method reads the
 * og:image thumbnail and the JSON assigned to window.__INIT_PROPS__. The first video URL found
 * there is probed with a GET built by newMediaRequest. A 200 answer gives the size directly, while
 * a 302 answer leads to a second request to its Location to read the size.
 */
package app.extractor;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;

import app.video.extractor.VideoExtractorException;
import app.extractor.util.DownloadInfos;
import app.extractor.util.HttpUtil;
import app.extractor.util.JsoupUtils;
import app.extractor.util.ExtractorLog;
import app.http.Header;
import app.http.HttpRequest;
import app.http.HttpResponse;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.json.JSONArray;
import org.json.JSONObject;

public class MusicalLyPageExtractor extends BaseExtractor {
    /**
     * Group 2 is the object after the ":id": key. The greedy .* parts make it run to the last pair
     * of closing braces, and only on the same line, since . does not cross line breaks.
     */
    private static final Pattern initPropsPattern = Pattern.compile("window.__INIT_PROPS__\\s=\\s(\\{\".*:id\":(\\{.*\\})\\})");

    public MusicalLyPageExtractor() {
        // Two path forms are accepted, such as "/v/abc123.html" and a single segment like
        // "/someuser/".
        super("www.musical.ly", "/v/[\\w]+.html.*?", "^/[\\w]+/?$");
        super.setAliases("share.musemuse.cn", "m.tiktok.com", "vm.tiktok.com");
    }

    /**
     * Every media request sends the same mobile browser headers and an m.tiktok.com Referer. The
     * request is run by HttpUtil, without reading the body.
     */
    private HttpRequest newMediaRequest(String downloadUrl) {
        HttpRequest connection = new HttpRequest();
        connection.setUrl(downloadUrl);
        connection.setMethod("GET");
        connection.setMaxBodySize(0);
        connection.getHeaders().add(new Header("Connection", "Close"));
        connection.getHeaders().add(new Header("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/46.0.2490.76 Mobile Safari/537.36"));
        connection.getHeaders().add(new Header("Referer", "https://m.tiktok.com/"));
        connection.getHeaders().add(new Header("Accept-Encoding", "gzip"));
        connection.getHeaders().add(new Header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8"));
        return connection;
    }

    /**
     * Second probe, used after a redirect: the target must answer 200 with a Content-Length, or a
     * VideoExtractorException is thrown.
     */
    private int fetchVideoSize(String url) throws IOException, VideoExtractorException {
        HttpResponse response = HttpUtil.execute(newMediaRequest(url));
        int responseCode = response.getStatusCode();
        if (responseCode != 200) {
            throw new VideoExtractorException("detect video size fail. response code: " + responseCode);
        }
        // Header names are compared without regard to case.
        String length = response.getHeader("Content-Length");
        if (length != null) {
            // Integer.parseInt throws NumberFormatException for lengths above 2147483647 or for
            // non-numeric text.
            return Integer.parseInt(length);
        }
        throw new VideoExtractorException("detect video size fail. not find Content-Length");
    }

    /**
     * 返回200时结果为[url, Content-Length]，返回302时结果为[Location]
     */
    private List<String> resolveRedirects(String url) throws IOException, VideoExtractorException {
        // The request's own redirect setting decides whether a 302 is ever seen here.
        HttpResponse response = HttpUtil.execute(newMediaRequest(url));
        int responseCode = response.getStatusCode();
        // All headers are joined only for the log line, one "name: value" per line.
        StringBuilder sb = new StringBuilder();
        for (Header entry : response.getHeaders()) {
            sb.append(entry.getName() + ": " + entry.getValue() + "\n");
        }
        ExtractorLog.info("%s %s %s", url, responseCode, sb);
        List<String> result = new LinkedList<>();
        if (responseCode == 200) {
            result.add(url);
            // This may be null when the server omits the header; the caller then keeps size 0.
            result.add(response.getHeader("Content-Length"));
        } else if (responseCode == 302) {
            // Only one hop is recorded. Location may be null if the header is absent, and a
            // relative location is passed on unchanged.
            result.add(response.getHeader("Location"));
        } else {
            throw new VideoExtractorException("un-handle response code");
        }
        return result;
    }

    @Override
    public VideoInfo parse(URI uri, Map<String, Object> extras) throws VideoExtractorException, IOException {
        // Overwrites any user agent the caller supplied, in the caller's own map, before
        // super.parse reads it. The page is therefore always fetched as the Android browser, and
        // placing this after the call would not affect the page request.
        extras.put("userAgent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/46.0.2490.76 Mobile Safari/537.36");
        return super.parse(uri, extras);
    }

    @Override
    VideoInfo extractVideoInfo(Document doc, Map<String, Object> extras) throws VideoExtractorException, IOException {
        VideoInfo videoInfo = new VideoInfo();

        String thumbnail = JsoupUtils.selectAttr((Element) doc, "meta[property=og:image]", "content");
        videoInfo.setThumbnail(thumbnail);

        parseVideoInfo(videoInfo, doc);
        // Leaves a flag in extras for whoever reads the map once parse returns; nothing in this
        // class reads it.
        extras.put("useGetForVideoSize", true);
        return videoInfo;
    }

    private void addDownloadsFromUrl(VideoInfo videoInfo, Document doc, String downloadUrl) throws IOException, VideoExtractorException {
        List<DownloadInfo> downloadInfos = new LinkedList<>();

        // A 302 gives [Location], so the size comes from a second request to that Location. A 200
        // gives [url, length], and no second request is made.
        List<String> downloadUrls = resolveRedirects(downloadUrl);
        int size;
        if (downloadUrls.size() == 1) {
            size = fetchVideoSize(downloadUrls.get(0));
        } else {
            size = downloadUrls.get(1) == null ? 0 : Integer.parseInt(downloadUrls.get(1));
        }
        // The page URL passed here matches the Referer header the probes send.
        downloadInfos.add(DownloadInfos.create("MP4", "mp4", "https://m.tiktok.com/", downloadUrls.get(0), size));
        videoInfo.setDownloadInfoList(downloadInfos);
    }

    private void parseVideoInfo(VideoInfo videoInfo, Document doc) throws VideoExtractorException {
        String content = doc.html();
        Matcher m = initPropsPattern.matcher(content);
        if (m.find()) {
            try {
                // The JSON path below walks videoData.itemInfos.video.urls from this object and
                // uses only the first entry. The title's description also comes from this object.
                JSONObject jsonObject = new JSONObject(m.group(2));
                videoInfo.setTitle(parseDescription(jsonObject));
                JSONObject itemInfosObj = jsonObject.getJSONObject("videoData").getJSONObject("itemInfos");
                JSONObject videoObj = itemInfosObj.getJSONObject("video");
                JSONArray urls = videoObj.getJSONArray("urls");
                String firstUrl = urls.getString(0);

                String downloadUrlString = firstUrl;
                if (!firstUrl.startsWith("http")) {
                    downloadUrlString = "https:" + firstUrl;
                }
                addDownloadsFromUrl(videoInfo, doc, downloadUrlString);
            } catch (Exception e) {
                throw new VideoExtractorException("video download url is not found", e);
            }
        } else {
            throw new VideoExtractorException("not match video info");
        }
    }

    /**
     * Returns "" when shareMeta or desc is missing, instead of failing the whole extraction.
     */
    private String parseDescription(JSONObject jsonObject) {
        String description;
        try {
            description = jsonObject.getJSONObject("shareMeta").getString("desc");
            return description;
        } catch (Exception e) {
            description = "";
        }
        return description;
    }
}
