/*
 * Turns a fetched post page into a VideoInfo with one or more download entries. parseMedia looks
 * for a media URL in a fixed order: the Open Graph video meta tags, then the JSON passed to
 * window.__additionalDataLoaded (read by parseSharedMedia), then the page thumbnail, then the
 * image or album display URL from that JSON. If none is found on a not-logged-in /p/ page, it
 * reruns the base parse on the /tv/ form of the URL with a retry flag set. When
 * INSTAGRAM_MULTI_SELECT_ENABLED is true it tries to build one entry per carousel item, first from
 * window._sharedData and then from the additional-data JSON. extractVideoInfo adds the page URL
 * and body to every exception, and renameDownloads keeps the thumbnail tags that parseNode sets.
 */
package app.extractor;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;
import com.pelnevel.premium.plugin.utils.UrlExtensionUtil;

import app.video.extractor.ErrorContext;
import app.video.extractor.VideoExtractorException;
import app.extractor.util.DownloadInfos;
import app.extractor.util.ExtractorHelper;
import app.extractor.util.HttpUtil;
import app.extractor.util.JsoupUtils;
import app.extractor.util.StringUtils;
import app.extractor.util.UrlUtils;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.jsoup.nodes.Document;
import org.json.JSONArray;
import org.json.JSONObject;

public class InstagramExtractor extends BaseExtractor{
    /**
     * Group 1 takes the word characters after "/p/" and stops at the first character outside
     * [A-Za-z0-9_]; for example, path "/p/AbC_1/" gives "AbC_1", which becomes the title suffix.
     */
    private static final Pattern shortcodePattern = Pattern.compile("/p/(\\w+)");
    /**
     * The lazy body captures from the first "{" after the assignment up to the first "};". Without
     * DOTALL, "." does not cross line ends, so the JSON must sit on one line.
     */
    private static final Pattern sharedDataPattern = Pattern.compile("window\\._sharedData\\s*?=\\s*?(\\{.*?\\});");
    /**
     * Group 1 runs from the first comma after the call's opening parenthesis. Because ".*" is
     * greedy, it extends to the last ");</script>" on the same line.
     */
    private static final Pattern additionalDataPattern = Pattern.compile("window\\.__additionalDataLoaded\\(.*?,(\\{.*)\\);</script>");
    /**
     * Matches a tag of the form thumbnailTag builds, with group 1 holding the text between
     * "thumbnail:" and the closing brace.
     */
    private static final Pattern thumbnailPattern = Pattern.compile("ins_\\{thumbnail:([^\\}]*?)\\}");

    public InstagramExtractor() {
        // Host and path patterns for the base class: /p/<id>, /tv/<id> and /<user>/p/<id>, each
        // optionally followed by "/" or by "/?" plus a query with no further slash. For example,
        // "/p/X/?a=b" matches and "/p/X/more" does not.
        super("instagram.com",
                "/p/[^/]+(?:/$|/\\?[^/]*)?$",
                "/tv/[^/]+(?:/$|/\\?[^/]*)?$",
                "/[^/]+/p/[^/]+(?:/$|/\\?[^/]*)?$");
    }

    /**
     * replace runs on the fixed template, not on content, so only the template's placeholder
     * changes; "a.jpg" yields "ins_{thumbnail:a.jpg}". The "ins_" prefix is what renameDownloads
     * looks for when it keeps a tag.
     */
    private String thumbnailTag(String content) {
        return "ins_{thumbnail:url}".replace("url", content);
    }

    private String toHttp(String httpsUrl) {
        if (httpsUrl == null) {
            return httpsUrl;
        }

        return httpsUrl.replace("https://", "http://");
    }

    @Override
    VideoInfo extractVideoInfo(Document document, Map<String, Object> extractParams) throws VideoExtractorException {
        // Every failure leaves here as an VideoExtractorException whose params carry the page URL and
        // body.
        try {
            return parseMedia(document, extractParams);
        } catch (VideoExtractorException e) {
            // fill dynamic info
            ErrorContext errorContext = e.getContext();
            // An exception thrown without a context, or with a context that has no params map,
            // gets a fresh map so the put calls below have somewhere to write.
            if (errorContext == null || errorContext.getParams() == null) {
                errorContext = new ErrorContext();
                errorContext.setParams(new LinkedHashMap<String, Object>());
                e.setContext(errorContext);
            }

            // Any existing "url" and "body" entries are overwritten. The same exception is
            // rethrown, so its type and message survive.
            errorContext.getParams().put("url", document.location());
            errorContext.getParams().put("body", document.html());

            throw e;
        } catch (Exception e) {
            // Every other exception, including unchecked JSONExceptions let out by the
            // SneakyThrows helpers, becomes a VideoExtractorException whose message is the simple
            // class name, for example "JSONException".
            ErrorContext errorContext = new ErrorContext();
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("url", document.location());
            params.put("body", document.html());
            errorContext.setParams(params);
            throw new VideoExtractorException(e.getClass().getSimpleName(), e, errorContext);
        }
    }

    /**
     * Every fallback step reads the same document. params is changed on the /tv/ retry path, so it
     * must be a mutable map.
     */
    VideoInfo parseMedia(Document document, Map<String, Object> params) throws VideoExtractorException, IOException {
        VideoInfo videoInfo = new VideoInfo();
        String path = UrlUtils.getPath(document.location());
        // Values set here take priority: the later steps fill the thumbnail and title only where
        // they are still empty.
        ExtractorHelper.fillBasicInfo(document, videoInfo);

        JSONObject jsonObject = null;

        // try find video from meta[property=og:video:secure_url]
        String videoUrl = document.select("head>meta[property=og:video:secure_url]").attr("content");
        // Falls back to the plain og:video tag when the secure variant is missing or empty.
        if (StringUtils.isEmpty(videoUrl)) {
            videoUrl = document.select("head>meta[property=og:video]").attr("content");
        }

        if (StringUtils.isEmpty(videoUrl)) {
            // The JSON is parsed only when neither meta tag gives a video. Otherwise jsonObject
            // stays null, which is why the later steps parse it lazily.
            jsonObject = parseSharedMedia(document);
            if (jsonObject != null) {
                videoUrl = jsonObject.optString("video_url");
                if (StringUtils.isEmpty(videoInfo.getThumbnail())) {
                    videoInfo.setThumbnail(jsonObject.optString("thumbnail_src"));
                }
                if (StringUtils.isEmpty(videoInfo.getTitle())) {
                    videoInfo.setTitle(jsonObject.optString("title"));
                }
                // optDouble returns NaN when "video_duration" is absent, and Math.round(NaN) is 0,
                // so an image post gets duration 0; 12.6 seconds becomes 13.
                videoInfo.setDuration((int) Math.round(jsonObject.optDouble("video_duration")));
            }
        }

        String downloadUrl = videoUrl;
        if (StringUtils.isEmpty(downloadUrl)) {
            // With no video URL, a non-empty thumbnail becomes the download, and the image and
            // album branches below are then skipped.
            downloadUrl = videoInfo.getThumbnail();
        }

        // find image
        if (StringUtils.isEmpty(downloadUrl)) {
            if (jsonObject == null) {
                jsonObject = parseSharedMedia(document);
            }

            // A single-image post downloads its full display_url, which also serves as the
            // thumbnail when none was set.
            if (jsonObject != null && "GraphImage".equals(jsonObject.optString("__typename"))) {
                downloadUrl = jsonObject.optString("display_url");
                if (StringUtils.isEmpty(videoInfo.getThumbnail())) {
                    videoInfo.setThumbnail(downloadUrl);
                }

            }
        }

        // album
        if (StringUtils.isEmpty(downloadUrl)) {
            if (jsonObject == null) {
                jsonObject = parseSharedMedia(document);
            }

            // For an album this takes the album object's own display_url. Its items are only
            // listed in the multi-select path below.
            if (jsonObject != null && "GraphSidecar".equals(jsonObject.optString("__typename"))) {
                downloadUrl = jsonObject.optString("display_url");
                if (StringUtils.isEmpty(videoInfo.getThumbnail())) {
                    videoInfo.setThumbnail(downloadUrl);
                }
            }
        }

        if (StringUtils.isEmpty(downloadUrl)) {
            String url = document.location();
            String htmlClass = document.select("html").attr("class");
            // Retries only when the html element's class contains "not-logged-in" and the URL
            // contains "instagram.com/p/"; any other page with no URL fails here.
            if (StringUtils.isEmpty(htmlClass) || !htmlClass.contains("not-logged-in") || !url.contains("instagram.com/p/")) {
                throw new VideoExtractorException("cannot get download url");
            } else {
                // try to open in tv page
                String tvUrl = url.replace("instagram.com/p/", "instagram.com/tv/");
                URI newUri = URI.create(tvUrl);
                params.remove("cookie");
                params.put("retry_tv_url", true);
                return parse(newUri, params);
            }
        }

        // Only URLs found on the /tv/ retry pass are probed over the network; first-pass URLs are
        // used without a check.
        if (params.containsKey("retry_tv_url") && !HttpUtil.isReachable(downloadUrl)) {
            throw new VideoExtractorException("download url is unreachable");
        }

        if (StringUtils.isEmpty(videoInfo.getTitle())) {
            videoInfo.setTitle(JsoupUtils.selectText(document, "head>title"));
        }

        // append shortcode to title
        Matcher matcher = shortcodePattern.matcher(path);
        if (matcher.find()) {
            String shortcode = matcher.group(1);
            String title = videoInfo.getTitle();
            // Keeps the text before the last '•' when that bullet is past index 0; "Clip •
            // Instagram" with shortcode "AbC" becomes "Clip_AbC".
            if (StringUtils.isNotEmpty(title) && title.lastIndexOf('•') > 0) {
                title = title.substring(0, title.lastIndexOf('•')).trim();
            }
            videoInfo.setTitle(title + "_" + shortcode);
        }

        List<DownloadInfo> downloadInfoList = null;
        boolean isMultiSelectEnabled = isMultiSelectEnabled(params);
        if (isMultiSelectEnabled) {
            try {
                // Failures in either list builder are printed and swallowed, so the single-URL
                // fallback below still runs.
                downloadInfoList = parseSharedDataList(document);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (downloadInfoList == null || downloadInfoList.isEmpty()) {
                try {
                    // Passes the JSON parsed above, if any, so collectItems parses the page again
                    // only when it is null.
                    downloadInfoList = collectItems(document, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        if (downloadInfoList == null || downloadInfoList.isEmpty()) {
            // Builds one entry from downloadUrl with size 0; an extension of "mp4" gives format
            // "mp4" and quality "MP4".
            String format = UrlExtensionUtil.getExtension(downloadUrl);
            videoInfo.setDownloadInfoList(DownloadInfos.createList(format.toUpperCase(), format, document.location(),
                    Collections.singletonList(downloadUrl), 0));
        } else {
            videoInfo.setDownloadInfoList(downloadInfoList);
        }

        return videoInfo;
    }

    /**
     * Only a Boolean true enables the feature; a null map, a missing key or the string "true" all
     * give false.
     */
    private boolean isMultiSelectEnabled(Map<String, Object> params) {
        if (params == null) {
            return false;
        }

        Object o = params.get("INSTAGRAM_MULTI_SELECT_ENABLED");
        return o instanceof Boolean && (Boolean) o;
    }

    /**
     * Walks entry_data.PostPage[0].graphql.shortcode_media, where missing required keys throw
     * JSONException unchecked through SneakyThrows. It returns null when the script pattern is
     * absent or a single node has an unsupported type. A carousel yields only the nodes parseNode
     * accepts, so it may return an empty list, which the caller treats like null.
     */
    @SneakyThrows
    private List<DownloadInfo> parseSharedDataList(Document document) {
        String text = document.html();
        Matcher matcher = sharedDataPattern.matcher(text);
        if (matcher.find()) {
            String json = matcher.group(1);
            JSONObject jsonObject = new JSONObject(json);
            JSONObject postPageObject = jsonObject.getJSONObject("entry_data");
            JSONArray postPage = postPageObject.getJSONArray("PostPage");
            JSONObject graphql = postPage.getJSONObject(0).optJSONObject("graphql");
            JSONObject shortcode_media = graphql.getJSONObject("shortcode_media");
            JSONObject edge_sidecar_to_children = shortcode_media.optJSONObject("edge_sidecar_to_children");
            List<DownloadInfo> downloadInfoList;
            if (edge_sidecar_to_children == null) {
                // not has edge_sidecar_to_children
                DownloadInfo downloadInfo = parseNode(document, shortcode_media);
                if (downloadInfo != null) {
                    downloadInfoList = Collections.singletonList(downloadInfo);
                } else {
                    downloadInfoList = null;
                }
            } else {
                downloadInfoList = new LinkedList<>();
                JSONArray edges = edge_sidecar_to_children.optJSONArray("edges");
                for (int i = 0; i < edges.length(); i++) {
                    JSONObject edgeJson = edges.getJSONObject(i);
                    JSONObject node = edgeJson.optJSONObject("node");
                    DownloadInfo downloadInfo = parseNode(document, node);
                    if (downloadInfo != null) {
                        downloadInfoList.add(downloadInfo);
                    }
                }
            }

            return downloadInfoList;
        } else {
            return null;
        }
    }



    /**
     * display_url is required even for videos, since getString throws when it is absent. The
     * thumbnail tag uses the narrowest display_resources source, or display_url when there is
     * none. GraphImage yields the display URL and GraphVideo yields video_url with its own
     * extension; any other type yields null. The video URL keeps its scheme, while the display and
     * thumbnail URLs go through toHttp.
     */
    @SneakyThrows
    private DownloadInfo parseNode(Document document, JSONObject nodeJson) {
        String typename = nodeJson.getString("__typename");

        String displayUrl = toHttp(nodeJson.getString("display_url"));
        String format = UrlExtensionUtil.getExtension(displayUrl);
        String page = document.location();
        String quality = format.toUpperCase();
        JSONArray display_resources = nodeJson.optJSONArray("display_resources");
        String thumb = toHttp(pickSmallestSrc(display_resources));
        if (thumb == null || thumb.length() == 0) {
            thumb = displayUrl;
        }
        thumb = thumbnailTag(thumb);

        if ("GraphImage".equals(typename)) {
            DownloadInfo downloadInfo = DownloadInfos.create(quality, format, page, displayUrl, 0);
            downloadInfo.setTag(thumb);
            return downloadInfo;
        } else if ("GraphVideo".equals(typename)) {
            String video_url = nodeJson.getString("video_url");
            format = UrlExtensionUtil.getExtension(video_url);
            quality = format.toUpperCase();

            DownloadInfo downloadInfo = DownloadInfos.create(quality, format, page, video_url, 0);
            downloadInfo.setTag(thumb);
            return downloadInfo;
        } else {
            return null;
        }
    }

    /**
     * The lowest config_width wins, and the strict comparison keeps the first source on ties; for
     * widths 640, 320, 320 the first 320 entry's src is returned. A null or empty array gives
     * null.
     */
    @SneakyThrows
    private String pickSmallestSrc(JSONArray resources) {
        if (resources == null) {
            return null;
        }

        String result = null;
        int smallest = Integer.MAX_VALUE;
        for (int i = 0; i < resources.length(); i++) {
            JSONObject resource = resources.getJSONObject(i);
            String src = resource.getString("src");
            int width = resource.getInt("config_width");

            if (width < smallest) {
                smallest = width;
                result = src;
            }
        }
        return result;
    }

    /**
     * Lets a caller supply a different host and path patterns while reusing the same parsing.
     */
    public InstagramExtractor(String host, String... urls) {
        super(host, urls);
    }

    @Override
    protected void renameDownloads(VideoInfo videoInfo) {
        for (int i = 0; i < videoInfo.getDownloadInfoList().size(); i++) {
            DownloadInfo downloadInfo = videoInfo.getDownloadInfoList().get(i);
            String tag = downloadInfo.getTag();
            // Tags starting with "ins_" are the thumbnail tags from parseNode and are kept. Null
            // or other tags are replaced with formatDownloadName for position i.
            if (tag == null || !tag.startsWith("ins_")) {
                downloadInfo.setTag(formatDownloadName(downloadInfo, i));
            }
        }
    }
    @SneakyThrows
    private JSONObject parseSharedMedia(Document document){
        String text = document.html();
        Matcher matcher = additionalDataPattern.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        JSONObject jsonObject = new JSONObject(matcher.group(1));
        jsonObject = jsonObject.getJSONObject("graphql");
        return jsonObject.getJSONObject("shortcode_media");
    }

    @SneakyThrows
    private List<DownloadInfo> collectItems(Document document, JSONObject data) {
        if (data == null) {
            data = parseSharedMedia(document);
        }

        List<DownloadInfo> downloadInfoList;
        if (data != null) {
            JSONObject edge_sidecar_to_children = data.optJSONObject("edge_sidecar_to_children");
            if (edge_sidecar_to_children == null) {
                // not has edge_sidecar_to_children
                DownloadInfo downloadInfo = parseNode(document, data);
                if (downloadInfo != null) {
                    downloadInfoList = Collections.singletonList(downloadInfo);
                } else {
                    downloadInfoList = null;
                }
            } else {
                downloadInfoList = new LinkedList<>();
                JSONArray edges = edge_sidecar_to_children.optJSONArray("edges");
                for (int i = 0; i < edges.length(); i++) {
                    JSONObject edgeJson =  edges.getJSONObject(i);
                    JSONObject node = edgeJson.optJSONObject("node");
                    DownloadInfo downloadInfo = parseNode(document, node);
                    if (downloadInfo != null) {
                        downloadInfoList.add(downloadInfo);
                    }
                }
            }
        } else {
            downloadInfoList = null;
        }
        return downloadInfoList;
    }

}
