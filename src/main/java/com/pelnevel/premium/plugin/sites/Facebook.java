/*
 * Finds downloadable video, audio and image formats on facebook.com pages. extract sends group and
 * posts paths straight to a fetch of the page as given. Every other path goes through
 * extractCommon, which maps the path to a canonical mobile permalink or video.php URL.
 * normalizeAndExtract swaps that URL into the shared PageContext only for the fetch. The HTML is
 * then cut down to a story body or photo-timeline section, and extractVideoInfo tries a fixed
 * chain of regex strategies on it. Failures become ExtractException, and a diagnostic log is
 * attached for the strategy, no-video and parse error codes.
 */
package com.pelnevel.premium.plugin.sites;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.pelnevel.premium.plugin.common.ExtractException;
import com.pelnevel.premium.plugin.common.SiteExtractLog;
import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.Format;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.models.VideoInfo;
import com.pelnevel.premium.plugin.tags.FormatTags;
import com.pelnevel.premium.plugin.utils.HttpClientUtils;
import com.pelnevel.premium.plugin.utils.UnicodeUtils;
import com.pelnevel.premium.plugin.utils.UrlExtensionUtil;
import com.pelnevel.premium.plugin.MethodTracker;
import com.pelnevel.premium.plugin.sites.inject.SiteInjectCode;

import app.extractor.util.UrlUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook extends AbstractSite {
    private static final String SITE_FACEBOOK = "site:facebook";
    private static final String PERMLINK_URL_FORMAT = "https://m.facebook.com/permalink.php?story_fbid=%s&id=%s";
    private static final String PERMLINK_SUBINDEX_URL_FORMAT = "https://m.facebook.com/permalink.php?story_fbid=%s&id=%s&substory_index=%s";
    private static final String VIDEO_PLAY_URL_FORMAT = "https://www.facebook.com/video.php?v=%s";
    /**
     * Group 1 captures the id query parameter that follows a numeric /groups/ segment. The
     * optional leading "#!" part lets hashbang-style paths match too.
     */
    private static final Pattern GROUPS_URL_PATTERN = Pattern.compile("(?:.*#!)?/groups/\\d+\\?(?:.*&)?id=(\\d+).*");
    private static final Pattern POSTS_URL_PATTERN = Pattern.compile("(?:.*#!)?/[^/]+/posts/(\\d+).*");
    /**
     * Only one of the two groups is set. "/name/photos/a.1/123" fills group 1 with 123, while
     * "/photo.php?fbid=456" fills group 2 with 456, so callers take whichever is non-null.
     */
    private static final Pattern PHOTO_URL_PATTERN = Pattern.compile("/(?:(?:[^/]+/photos/[^/]+/(\\d+))|(?:photo.php.*?[?&]fbid=(\\d+)))");
    /**
     * The reluctant match stops at the first "}]", so only the first videoData array is captured,
     * together with its key. The caller wraps it in braces to get a JSON object.
     */
    private static final Pattern VIDEO_DATA_PATTERN = Pattern.compile("(\"?videoData\"?:\\[\\{.*?\\}\\])");
    /**
     * Group 1 is the value of the first data-store attribute that contains videoID. An optional
     * backslash before each quote lets it match markup that is itself embedded in escaped JSON.
     */
    private static final Pattern DATA_STORE_PATTERN = Pattern.compile("data-store=(?:\\\\)?\"([^\"]*videoID(?:.*?))(?:\\\\)?\"");
    /**
     * Captures the text between the first ';' after url( and the next '&', which is an
     * entity-encoded image URL.
     */
    private static final Pattern DATA_STOR_IMAGE_PATTERN = Pattern.compile("videoID.*?mp4.*?url\\([^;]+;([^&]+)");
    private static final Pattern PHOTO_LINE_PATTERN = Pattern.compile("imgsrc.*?(https.*?)&quot");
    private static final Pattern STORY_PERMALINK_VIEW_PHOTO_PATTERN = Pattern.compile("href=[\\\\/\"\\w]*photo[s]?.*?url[^;]+;([^&]+)");
    private static final Pattern APPLICATIION_LD_JSON_PATTERN = Pattern.compile("type=\"application/ld\\+json\".*?>(.*?)</script>");
    private static final Pattern SAFE_IMAGE_PATTERN = Pattern.compile("([/\\s-\\w.\\\\]+safe_image\\.php\\?[^&]+)&quot;");
    /**
     * Captures each video_redirect link's src value up to the closing quote. It may end in a stray
     * backslash when the HTML was JSON-escaped.
     */
    private static final Pattern MULTI_VIDEOS_PATTERN = Pattern.compile("video_redirect[^\\?]+\\?src=([^\"]+)");
    /**
     * Run over a DASH manifest, each find yields one video representation, in document order:
     * group 1 is the mime type, group 2 the quality label and group 3 the BaseURL.
     */
    private static final Pattern MULTI_VIDEOS_RESOLUTION_PATTERN = Pattern.compile("mimeType=\"(video/[^\"]*)\".*?FBQualityLabel=\"([^\"]*)\".*?<BaseURL>(.*?)</BaseURL>");
    private static final Pattern MULTI_VIDEOS_RESOLUTION_AUDIO_PATTERN = Pattern.compile("mimeType=\"(audio/[^\"]*)\".*?<BaseURL>(.*?)</BaseURL>");
    private static final Pattern MULTI_PHOTOS_PATTER = Pattern.compile("href=[\\\\]*\"[\\\\\\/]*[\\w\\.]*[\\\\\\/]*photos.*?url[^;]+;([^&]+)");

    /**
     * For permalink and story paths, the substory_index form comes before the shorter form of the
     * same path. A first-match scan therefore takes the three-group variant when a substory index
     * is present.
     */
    private static final String[] URL_PATTERN_VALUES = new String[]{
            "(?:.*#!)?/permalink\\.php\\?.*story_fbid=(\\d+).*&id=(\\d+).*&substory_index=(\\d+)",
            "(?:.*#!)?/permalink\\.php\\?.*story_fbid=(\\d+).*&id=(\\d+).*",
            "(?:.*#!)?/story\\.php\\?.*story_fbid=(\\d+).*&id=(\\d+).*&substory_index=(\\d+)",
            "(?:.*#!)?/story\\.php\\?.*story_fbid=(\\d+).*&id=(\\d+).*",
            "(?:.*#!)?/video\\.php\\?.*v=(\\d+).*",
            "(?:.*#!)?/[^/]+/videos/(\\d+)(?:/.*|\\?.*)?",
            "(?:.*#!)?/[^/]+/videos/[^/]+/(\\d+)(?:/.*|\\?.*)?",
            "/(?:[^/]*)?/photos/[^/]+/(\\d+)(?:/.*|\\?.*)?",
            POSTS_URL_PATTERN.pattern(),
            GROUPS_URL_PATTERN.pattern()
    };
    /**
     * Covers URLs where substory_index comes before id. Group 1 is story_fbid, group 2 the
     * substory index and group 3 the id, which is not the group order of the URL_PATTERN_VALUES
     * entries.
     */
    private static final Pattern[] SUBSTORY_URL_PATTERN = new Pattern[]{
            Pattern.compile("(?:.*#!)?/permalink\\.php\\?.*story_fbid=(\\d+).*&substory_index=(\\d+).*&id=(\\d+)"),
            Pattern.compile("(?:.*#!)?/story\\.php\\?.*story_fbid=(\\d+).*&substory_index=(\\d+).*&id=(\\d+)")
    };
    /**
     * Paths matching these skip URL rewriting: the page is fetched at its own URL, and group 1
     * only feeds the title.
     */
    private static final Pattern[] UNCLEAR_URL_PATTERNS = new Pattern[]{
            GROUPS_URL_PATTERN, POSTS_URL_PATTERN};
    /**
     * Substring checks on the data-store value choose how getDownloadFromStore unescapes it. This
     * marker has one level of backslash escaping before the slashes; LOGIN_VIDEO_JSON_TRANSFORM
     * below has more.
     */
    private static final String NON_LOGIN_VIDEO_JSON_TRANSFORM = ";src&quot;:&quot;https:\\/\\/";
    private static final String LOGIN_VIDEO_JSON_TRANSFORM = ";src&quot;:&quot;https:\\\\\\/\\\\\\/";
    /**
     * Group 0 spans from header to footer and is kept as a wider retry region. Group 1 is only the
     * part between them.
     */
    private static final Pattern STORY_BODY_CONTAINER_PATTERN = Pattern.compile("\"story_body_container.*?header(.*?)footer");
    private static final Pattern PHOTO_TIME_LINE_PATTERN = Pattern.compile("\"story-popup-metadata(.*?)MPhotoActionbar");

    /**
     * The host pattern accepts facebook.com and any subdomain of it.
     */
    public Facebook() {
        super(SiteInjectCode.FACEBOOK, new String[]{"(?:.*\\.)?facebook\\.com"}, URL_PATTERN_VALUES);
    }

    @Override
    public ExtractResult extract(PageContext pContext, PartialResultListener listener) throws Exception {
        String path = UrlUtils.getPath(pContext.getUrl());
        // matches() needs the whole path to fit. Groups are tested before posts, and the first hit
        // wins.
        for (Pattern p : UNCLEAR_URL_PATTERNS) {
            Matcher matcher = p.matcher(path);
            if (matcher.matches()) {
                return extractUnclearPage(pContext, matcher.group(1), listener);
            }
        }
        return extractCommon(pContext, listener);
    }

    /**
     * Tries three mappings in order: photo URLs (fetched as-is), substory URLs, then the generic
     * patterns. Each rewrites the target into a canonical URL and passes along the id that becomes
     * the title.
     */
    private ExtractResult extractCommon(PageContext pContext, PartialResultListener listener) throws ExtractException {
        ExtractResult result = new ExtractResult();
        result.setContext(pContext);
        String originalUrl = pContext.getUrl();
        String videoId = null;
        // falls back to the page URL itself when no known pattern matches
        String extractUrl = originalUrl;
        String sessionId;
        boolean ok = false;
        String path = UrlUtils.getPath(originalUrl);
        Matcher matcher = PHOTO_URL_PATTERN.matcher(path);
        if (matcher.find()) {
            // A photo path keeps the original URL. The id only names the result.
            sessionId = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            if (originalUrl != null) {
                return normalizeAndExtract(pContext, originalUrl, sessionId, listener);
            }
            return result;
        }
        Pattern[] substoryUrlPatterns = SUBSTORY_URL_PATTERN;
        for (Pattern pattern : substoryUrlPatterns) {
            Matcher substoryMatcher = pattern.matcher(path);
            if (substoryMatcher.find()) {
                videoId = substoryMatcher.group(1);
                String substoryIndex = substoryMatcher.group(2);
                sessionId = substoryMatcher.group(3);
                if (sessionId != null) {
                    if (substoryIndex != null) {
                        extractUrl = String.format(PERMLINK_SUBINDEX_URL_FORMAT, videoId, sessionId, substoryIndex);
                    } else {
                        extractUrl = String.format(PERMLINK_URL_FORMAT, videoId, sessionId);
                    }
                    ok = true;
                } else {
                    extractUrl = String.format(VIDEO_PLAY_URL_FORMAT, videoId);
                    ok = true;
                }
                break;
            }
        }
        if (!ok) {
            Pattern[] urlPatterns = getUrlPatterns();
            for (Pattern p : urlPatterns) {
                Matcher m = p.matcher(path);
                if (m.find()) {
                    videoId = m.group(1);
                    String storyFileId = null;
                    String substoryIndex = null;
                    if (m.groupCount() >= 2) {
                        storyFileId = m.group(2);
                    }
                    if (m.groupCount() >= 3) {
                        substoryIndex = m.group(3);
                    }
                    if (storyFileId == null) {
                        extractUrl = String.format(VIDEO_PLAY_URL_FORMAT, videoId);
                        break;
                    } else if (substoryIndex != null) {
                        extractUrl = String.format(PERMLINK_SUBINDEX_URL_FORMAT, videoId, storyFileId, substoryIndex);
                        break;
                    } else {
                        extractUrl = String.format(PERMLINK_URL_FORMAT, videoId, storyFileId);
                        break;
                    }
                }
            }
        }
        if (extractUrl != null) {
            return normalizeAndExtract(pContext, extractUrl, videoId, listener);
        }
        return result;
    }

    /**
     * The URL is used unchanged apart from hashbang normalization. The captured id only labels the
     * result.
     */
    private ExtractResult extractUnclearPage(PageContext pContext, String sessionId, PartialResultListener listener) throws ExtractException {
        return normalizeAndExtract(pContext, pContext.getUrl(), sessionId, listener);
    }

    /**
     * The shared context holds the normalized URL only for the fetch and extraction. The finally
     * block restores the caller's URL even when extraction throws, so later callers never see the
     * rewritten one.
     */
    private ExtractResult normalizeAndExtract(PageContext pContext, String normalizedUrl, String sessionId, PartialResultListener listener) throws ExtractException {
        String originalUrl = pContext.getUrl();
        pContext.setUrl(normalizeUrl(normalizedUrl));
        try {
            return extractNormalizedUrl(pContext, sessionId, listener);
        } finally {
            pContext.setUrl(originalUrl);
        }
    }

    /**
     * Fetches the page with a fixed mobile user-agent string and builds the result. IOException
     * becomes ERR_IOException with no log. An ExtractException gets a log attached only for the
     * strategy, no-video and parse codes; other codes are rethrown without it.
     */
    private ExtractResult extractNormalizedUrl(PageContext pContext, String sessionId, PartialResultListener listener) throws ExtractException {
        SiteExtractLog log = new SiteExtractLog();
        log.putInfo("host", SITE_FACEBOOK);
        // This is already the normalized URL, because normalizeAndExtract swapped it into the
        // context before calling.
        String originalUrl = pContext.getUrl();
        String page = null;
        ExtractResult result = new ExtractResult();
        result.setContext(pContext);
        try {
            page = HttpClientUtils.fetchPage(pContext, "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.181 Mobile Safari/537.36", log, listener);
            VideoInfo videoInfo = getVideoInfoFromHtml(pContext, page, originalUrl);
            // The id becomes the title: an id of 123 gives "Facebook 123". The source is the
            // normalized URL.
            fillMeta(videoInfo, sessionId, originalUrl);
            result.setVideoInfo(videoInfo);
            return result;
        } catch (IOException e) {
            throw new ExtractException(ExtractException.ERR_IOException, e);
        } catch (ExtractException e) {
            // page is still null here if the fetch itself threw, so the log's body entry can be
            // null.
            MethodTracker.trackEvent(originalUrl,null,null,page);
            log.setExtractInfo(pContext.getUrl(), e.getErrorCode(), e.getMessage(),e.toString());
            log.putInfo("body",page);
            log.putInfo("stack",e.getStackTrace());
            if(e.getErrorCode()==ExtractException.ERR_EXTRACTOR_STRATEGY){
                log.putInfo("exception_name","CanNotFoundConfig");
                e.setSiteExtractLog(log);
            }else if(e.getErrorCode()==ExtractException.ERR_NO_VIDEO){
                log.putInfo("exception_name","ContentNotFound");
                e.setSiteExtractLog(log);
            }else if(e.getErrorCode()== ExtractException.ERR_PARSE){
                log.putInfo("exception_name","ParseConfigError");
                e.setSiteExtractLog(log);
            }
            throw e;
        }
    }

    /**
     * Narrows the page before extraction: first to the story body container, otherwise to the
     * photo-timeline metadata, otherwise the whole page is searched.
     */
    private VideoInfo getVideoInfoFromHtml(PageContext pContext, String page, String originalUrl) throws ExtractException {
        String photoTimeLineHtml = null;
        boolean isPhotoTimeLine = false;
        String body = page;
        Matcher matcher = STORY_BODY_CONTAINER_PATTERN.matcher(page);
        if (matcher.find()) {
            Log.d("Facebook",originalUrl+"find story_body_container");
            // The whole header-to-footer match is kept so a failed search of the inner body can be
            // retried on the wider region.
            photoTimeLineHtml = matcher.group(0);
            body = matcher.group(1);
        } else {
            Matcher ma = PHOTO_TIME_LINE_PATTERN.matcher(page);
            if (ma.find()) {
                isPhotoTimeLine = true;
                Log.d("Facebook",originalUrl+"find photo_time_line");
                body = ma.group(1);
            }else{
                Log.d("Facebook",originalUrl+"not find story_body_container or photo_time_line");
            }
        }
        try {
            return extractVideoInfo(pContext, body,originalUrl, isPhotoTimeLine);
        } catch (ExtractException e) {
            // The retry happens only when no strategy matched and a story container was found. The
            // photo-timeline branch has no wider region to retry.
            if (e.getErrorCode() == ExtractException.ERR_EXTRACTOR_STRATEGY
                    && photoTimeLineHtml != null) {
                return extractVideoInfo(pContext, photoTimeLineHtml, originalUrl,isPhotoTimeLine);
            }else{
                throw e;
            }
        }
    }

    /**
     * Returns false only when the is_play_mux_enabled extra is not Boolean true and EXTRACT_POS is
     * "play" or "preload". A missing or empty position, or any other value, returns true.
     */
    private boolean shouldReturnMultiResolution(PageContext pContext) {
        Object mux = pContext.getExtra("is_play_mux_enabled");
        if (mux != null && mux instanceof Boolean) {
            if ((Boolean) mux) {
                return true;
            }
        }
        String ps = pContext.getExtraString("EXTRACT_POS");
        if (TextUtils.isEmpty(ps)) {
            return true;
        } else if ("play".equals(ps) || "preload".equals(ps)) {
            return false;
        }
        return true;
    }

    /**
     * Strategies run in this order. First, all redirect video links and all photo links are
     * collected. If none set hasDownloadFormat, the code tries videoData JSON, then data-store,
     * then photo-timeline image, then safe_image, then permalink photo, then ld+json. The first
     * one found replaces formats.
     */
    private VideoInfo extractVideoInfo(PageContext pContext, String body, String url, boolean isPhotoTimeLine) throws ExtractException {
        if (!TextUtils.isEmpty(body)) {
            try {
                String thumbnailUrl = null;
                List<Format> formats = new ArrayList<>();
                boolean hasDownloadFormat = false;
                Matcher downloadMatcher = MULTI_VIDEOS_PATTERN.matcher(body);
                if (downloadMatcher.find()) {
                    hasDownloadFormat = true;
                    int count = 1;
                    do {
                        String durl = downloadMatcher.group(1);
                        // A trailing backslash left from an escaped quote must go before
                        // jsonUnescape. Inside its JSON string literal, it would escape the
                        // closing quote and make parsing fail.
                        if ('\\' == durl.charAt(durl.length() - 1)) {
                            durl = durl.substring(0, durl.length() - 1);
                        }

                        // Decoding order matters: JSON escapes first, then HTML entities, then
                        // percent-decoding as UTF-8.
                        durl = URLDecoder.decode(jsonAndHtmlUnEscape(durl), "utf-8");
                        String tag = "MP4";
                        // Tags run "MP4", "MP4-2", "MP4-3", and so on, in match order.
                        if (count > 1) {
                            tag = tag + '-' + count;
                        }
                        formats.add(Format.createWithTag(durl, url, tag, tag));
                        count++;
                    } while (downloadMatcher.find());
                }
                Matcher imgMatcher = MULTI_PHOTOS_PATTER.matcher(body);
                if (imgMatcher.find()) {
                    int count = 1;
                    do {
                        String imgDurl = transformImageUrl(imgMatcher.group(1));
                        String format = "JPG";
                        if(count>1){
                            format = format +'-' + count;
                        }
                        // The first image gets an empty tag. Later images are tagged like their
                        // format: "JPG-2", "JPG-3".
                        formats.add(Format.createWithTag(imgDurl, url, format,count>1?format:""));
                        count ++;
                    } while (imgMatcher.find());
                    // count ends one past the number of images found, so count>2 means at least
                    // two. A single image leaves the fallbacks enabled, and any fallback that
                    // matches replaces the list holding it.
                    if(count>2){
                        // more than one picture found, skip the fallback lookups
                        hasDownloadFormat = true;
                    }
                }
                if (!hasDownloadFormat) {
                    Matcher m = VIDEO_DATA_PATTERN.matcher(body);
                    if (m.find()) {
                        // For example, `videoData:[{...}]` becomes `{videoData:[{...}]}`. org.json
                        // accepts the key with or without quotes.
                        formats = getDownloadFromParams(String.format("{%s}", m.group(1)), url);
                    } else {
                        Matcher matcherStore = DATA_STORE_PATTERN.matcher(body);
                        if (matcherStore.find()) {
                            String downloadStore = matcherStore.group(1);
                            // Only this branch also looks for a separate thumbnail image.
                            formats = getDownloadFromStore(pContext, downloadStore, url);
                            Matcher thumbnailMatcher = DATA_STOR_IMAGE_PATTERN.matcher(body);
                            if (thumbnailMatcher.find()) {
                                thumbnailUrl = transformImageUrl(thumbnailMatcher.group(1));
                            }
                        } else {
                            Matcher photoLineMatcher;
                            // The photo-line pattern is tried only on photo-timeline pages.
                            // Because the matcher is assigned inside the condition, it is not
                            // built otherwise.
                            if (isPhotoTimeLine && (photoLineMatcher = PHOTO_LINE_PATTERN.matcher(body)).find()) {
                                // The captured URL is unescaped JSON, then HTML, then JSON again,
                                // to remove nested escaping layers.
                                thumbnailUrl = jsonUnescape(htmlUnescape(jsonUnescape(photoLineMatcher.group(1))));
                                formats = getDownloadFromUrl(thumbnailUrl, url);
                            } else {
                                downloadMatcher = SAFE_IMAGE_PATTERN.matcher(body);
                                if (downloadMatcher.find()) {
                                    thumbnailUrl = fullUnescape(downloadMatcher.group(1));
                                    formats = getDownloadFromUrl(thumbnailUrl, url);
                                } else {
                                    downloadMatcher = STORY_PERMALINK_VIEW_PHOTO_PATTERN.matcher(body);
                                    if (downloadMatcher.find()) {
                                        thumbnailUrl = transformImageUrl(downloadMatcher.group(1));
                                        formats = getDownloadFromUrl(thumbnailUrl, url);
                                    } else {
                                        // An ld+json block must carry a non-empty contentUrl, or
                                        // the page counts as having no video. Its thumbnailUrl may
                                        // be empty.
                                        downloadMatcher = APPLICATIION_LD_JSON_PATTERN.matcher(body);
                                        if (downloadMatcher.find()) {
                                            String jsonStr = downloadMatcher.group(1);
                                            JSONObject json = new JSONObject(jsonStr);
                                            thumbnailUrl = json.optString("thumbnailUrl");
                                            String downloadUrl = json.optString("contentUrl");
                                            if (TextUtils.isEmpty(downloadUrl)) {
                                                throw new ExtractException(ExtractException.ERR_NO_VIDEO, "download url not found");
                                            }
                                            formats = getDownloadFromUrl(downloadUrl, url);
                                        } else if (formats.isEmpty()) {
                                            if (isContentNotFound(body)) {
                                                throw new ExtractException(ExtractException.ERR_NO_VIDEO, "content not found");
                                            }
                                            throw new ExtractException(ExtractException.ERR_EXTRACTOR_STRATEGY, "cannot find config");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.setFormats(formats);
                if (thumbnailUrl != null) {
                    videoInfo.setThumbnailUrl(thumbnailUrl);
                }
                return videoInfo;
            } catch (JSONException e) {
                throw new ExtractException(ExtractException.ERR_PARSE, "parse config error");
            } catch (UnsupportedEncodingException e) {
                throw new ExtractException(ExtractException.ERR_IOException, e);
            }catch (ExtractException  e){
                throw e;
            } catch (Exception e){
                throw new ExtractException(ExtractException.ERR_UNKNOWN,e);
            }
        } else {
            // A null or empty body, including an empty captured section, is reported as no video.
            throw new ExtractException(ExtractException.ERR_NO_VIDEO, "content not found html is empty");
        }
    }

    /**
     * Looks for an escaped span with class mfsm followed by a home.php link. The pattern is
     * compiled on each call.
     */
    private boolean isContentNotFound(String body) {
        // <span class=\"mfsm fcg\"><a href=\"https://m.facebook.com/home.php?\">
        Pattern pattern = Pattern.compile("span\\s+class=\\\\\"mfsm.*?home\\.php\\?");
        Matcher matcher = pattern.matcher(body);
        return matcher.find();
    }

    private void fillMeta(VideoInfo videoInfo, String videoId, String url) {
        videoInfo.setTitle("Facebook " + videoId);
        videoInfo.setSource(url);
    }

    private String normalizeUrl(String url) {
        Pattern pattern = Pattern.compile("((?:https?://)[^/]+/.*?)#!(.+)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches()) {
            return UrlUtils.resolveUrl(matcher.group(1), matcher.group(2));
        }
        return url;
    }

    private String htmlUnescape(String url) {
        // Html.fromHtml decodes entities such as &amp; and drops any markup tags.
        return Html.fromHtml(url).toString();
    }

    private String jsonAndHtmlUnEscape(String url) throws JSONException {
        String result = jsonUnescape(url);
        result = htmlUnescape(result);
        return result;
    }

    private String jsonUnescape(String url) throws JSONException {
        url = String.format("{\"value\":\"%s\"}", url);
        url = new JSONObject(url).getString("value");
        return url;
    }

    /**
     * Escape layers are removed from the outside in: JSON, then HTML entities, then whatever
     * UnicodeUtils.decodeEscapes handles.
     */
    private String fullUnescape(String url) throws JSONException {
        url = jsonUnescape(url);
        url = htmlUnescape(url);
        return UnicodeUtils.decodeEscapes(url);
    }

    /**
     * Turns a data-store attribute into JSON and reads src plus an optional dashManifest. A
     * JSONException from the last unescape attempt or from the parse reaches extractVideoInfo,
     * which reports ERR_PARSE.
     */
    private List<Format> getDownloadFromStore(PageContext pContext, String store, String url) throws JSONException {
        String formatedStore;
        if (store.contains(LOGIN_VIDEO_JSON_TRANSFORM)) {
            try {
                formatedStore = jsonAndHtmlUnEscape(store);
            } catch (JSONException e) {
                // On the first failure, each literal "-\-\" becomes "--" and the unescape is tried
                // once more. A second failure propagates.
                formatedStore = store.replaceAll("\\-\\\\\\-\\\\", "--");
                formatedStore = jsonAndHtmlUnEscape(formatedStore);
            }
        } else if (store.contains(NON_LOGIN_VIDEO_JSON_TRANSFORM)) {
            // Only HTML entities are decoded here. The remaining backslash-escaped slashes are
            // valid JSON escapes that the JSONObject parse below resolves.
            formatedStore = htmlUnescape(store);
        } else {
            try {
                formatedStore = jsonAndHtmlUnEscape(store);
            } catch (JSONException e) {
                formatedStore = store.replaceAll("\\-\\\\\\-\\\\", "--");
                formatedStore = jsonAndHtmlUnEscape(formatedStore);
            }
        }

        JSONObject obj = new JSONObject(formatedStore);
        // src is required, and getString throws if it is absent. A missing dashManifest yields an
        // empty string, which falls through to the single progressive format.
        String src = obj.getString("src");
        String dashManifestStr = obj.optString("dashManifest");
        if (shouldReturnMultiResolution(pContext) && !TextUtils.isEmpty(dashManifestStr)) {
            return getDownloadFromDashManifest(dashManifestStr, src, url);
        }
        return getDownloadFromUrl(src, url, "MP4");
    }

    /**
     * The list starts with the progressive src tagged MP4. One format per video representation
     * follows, tagged by quality label, with at most one audio format last.
     */
    private List<Format> getDownloadFromDashManifest(String dashManifestStr, String src, String url) {
        List<Format> result = new ArrayList<>();
        Format format = getSingleDownloadFromUrl(src, url, "MP4");
        result.add(format);

        Matcher ma = MULTI_VIDEOS_RESOLUTION_PATTERN.matcher(dashManifestStr);
        while (ma.find()) {
            String mime = ma.group(1);
            String quality = ma.group(2);
            String resolutionMax = FormatTags.addFbPrefix(quality);
            String videoSrc = ma.group(3);
            // BaseURL values sit inside XML, so entities such as &amp; are decoded before use.
            Format f = Format.createWithTag(Html.fromHtml(videoSrc).toString(), url, quality, resolutionMax);
            f.setMime(mime);
            result.add(f);
        }

        Matcher audioMatcher = MULTI_VIDEOS_RESOLUTION_AUDIO_PATTERN.matcher(dashManifestStr);
        // Only the first audio representation is used. It is skipped when FormatTags has no tag
        // for its mime type.
        if (audioMatcher.find()) {
            String audioMime = audioMatcher.group(1);
            String audioTag = FormatTags.AudioTag.getTagForMime(audioMime);
            if (audioTag != null) {
                String audioSrc = Html.fromHtml(audioMatcher.group(2)).toString();
                Format audioFormat = Format.createWithTag(audioSrc, url, "m4a", audioTag);
                audioFormat.setMime(audioMime);
                result.add(audioFormat);
            }
        }
        return result;
    }

    /**
     * For each videoData entry, the no_ratelimit source is preferred over the plain one. HD is
     * added before SD. An entry without either source adds nothing, so the list can come back
     * empty.
     */
    private List<Format> getDownloadFromParams(String params, String url) throws JSONException {
        JSONObject object = new JSONObject(params);
        JSONArray array = object.getJSONArray("videoData");
        List<Format> formats = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject sub = array.getJSONObject(i);
            Object value = sub.opt("hd_src_no_ratelimit");
            if (value == null || value == JSONObject.NULL) {
                value = sub.opt("hd_src");
            }
            Object sdValue = sub.opt("sd_src_no_ratelimit");
            if (sdValue == null || sdValue == JSONObject.NULL) {
                sdValue = sub.opt("sd_src");
            }
            if (value != null && value != JSONObject.NULL) {
                Format hd = Format.createFromUrl(value.toString(), url, "HD");
                formats.add(hd);
            }

            if (sdValue != null && sdValue != JSONObject.NULL) {
                Format sd = Format.createFromUrl(sdValue.toString(), url, "SD");
                formats.add(sd);
            }
        }
        return formats;
    }

    private List<Format> getDownloadFromUrl(String downloadUrl, String pageUrl, String tag) {
        // The format name is the extension that UrlExtensionUtil reports for the URL, upper-cased.
        Format format = Format.createWithTag(downloadUrl, pageUrl, UrlExtensionUtil.getExtension(downloadUrl).toUpperCase(), tag);
        return Collections.singletonList(format);
    }

    private Format getSingleDownloadFromUrl(String downloadUrl, String pageUrl, String tag) {
        return Format.createWithTag(downloadUrl, pageUrl, UrlExtensionUtil.getExtension(downloadUrl).toUpperCase(), tag);
    }

    private List<Format> getDownloadFromUrl(String downloadUrl, String pageUrl) {
        Format format = Format.createFromUrl(downloadUrl, pageUrl, UrlExtensionUtil.getExtension(downloadUrl).toUpperCase());
        return Collections.singletonList(format);
    }

    /**
     * Values starting with "https\3a" use backslash-hex escapes that jsonUnescape would reject as
     * invalid. They skip the JSON step and get only HTML and escape decoding.
     */
    private String transformImageUrl(String imgUrl) throws JSONException {
        if (imgUrl.startsWith("https\\3a")) {
            return UnicodeUtils.decodeEscapes(htmlUnescape(imgUrl));
        } else {
            return fullUnescape(imgUrl);
        }
    }
}
