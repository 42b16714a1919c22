package com.pelnevel.premium.plugin.youtube;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.pelnevel.premium.plugin.MethodTracker;
import com.pelnevel.premium.plugin.common.ExtractException;
import com.pelnevel.premium.plugin.common.HttpException;
import com.pelnevel.premium.plugin.sites.BundleSite;
import com.pelnevel.premium.plugin.utils.HttpClientUtils;
import com.pelnevel.premium.plugin.utils.JsonSpanFinder;
import com.pelnevel.premium.plugin.utils.YoutubeUrlUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class YoutubeExtractor {
    private static final String TAG = "f";
    private static final Pattern PLAYER_CONFIG_PATTERN = Pattern.compile("ytInitialPlayerConfig\\s+=\\s+(\\{.+?\\});");
    private static final String[] FALLBACK_PARAMS = {"&el=info", "&el=embedded", "&el=detailpage", "&el=vevo", ""};
    private Context context;
    private SignatureDecipher signatureDecipher = new DefaultSignatureDecipher();

    private boolean cipherEnabled = true;
    private PlayerUrlCache playerUrlCache = new PlayerUrlCache();

    private ExtractedVideo attachArtist(ExtractedVideo videoInfo, String artist) {
        if (videoInfo != null) {
            videoInfo.artist = artist;
        }
        return videoInfo;
    }

    /**
     * Returns the youtube.com cookies with PREF forced to include app=desktop. It adds PREF when
     * it is missing, prepends app=desktop when PREF has no app key, and otherwise rewrites the
     * existing app value. The result is null when there are no cookies.
     */
    private String buildDesktopCookie() {
        String cookies = HttpClientUtils.getCookies("https://www.youtube.com", this.context);
        if (cookies != null) {
            if (!cookies.contains("PREF=")) {
                return cookies + "; PREF=app=desktop";
            }
            if (!cookies.contains("app=")) {
                return cookies.replaceAll("PREF=", "PREF=app=desktop&");
            }
            // Cookies are rebuilt on the "; " separator, so only the PREF entry is changed and the
            // order of all the others is kept.
            String[] split = cookies.split("; ");
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < split.length; i++) {
                String str = split[i];
                if (str.startsWith("PREF=")) {
                    str = !str.contains("app=") ? str.replace("PREF=", "PREF=app=desktop&") : str.replaceFirst("(PREF=[=&\\w]*app=)\\w+", "$1desktop");
                }
                stringBuilder.append(str);
                if (i != split.length - 1) {
                    stringBuilder.append("; ");
                }
            }
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * The offset of 30 is the length of the yt-alert-message opening tag, so the text starts just
     * after it. The result is null if any marker is missing.
     */
    private String extractAlertMessage(String html) {
        int indexOf = html.indexOf("<div id=\"watch7-notification-area\">");
        if (indexOf < 0) {
            return null;
        }
        indexOf = html.indexOf("<div class=\"yt-alert-message\">", indexOf);
        if (indexOf < 0) {
            return null;
        }
        indexOf += 30;
        int endIndex = html.indexOf("</div>", indexOf);
        if (endIndex < 0) {
            return null;
        }
        return html.substring(indexOf, endIndex).trim();
    }

    private boolean hasRobotCheck(String url) {
        return !TextUtils.isEmpty(YoutubeUrlUtils.getQueryParam(url, "rc_rgm_st"));
    }

    /**
     * Used for age-gated pages and as a fallback. It takes the player js url and the sts value
     * from the embed page, then reads get_video_info as a query string. A failure to get the DASH
     * url is logged and does not stop the result.
     */
    private ExtractedVideo extractFromEmbed(String videoId) throws ExtractException {
        String cookies;
        if (hasLoginCookie(buildDesktopCookie())) {
            cookies = buildDesktopCookie();
        } else {
            cookies = null;
        }
        String pageUrl = "https://www.youtube.com/embed/" + videoId;
        String page;
        try {
            page = HttpClientUtils.fetchPage(pageUrl,
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36",
                    cookies);
        } catch (IOException e) {
            MethodTracker.trackEvent(pageUrl, cookies, null, null);
            throw new ExtractException(ExtractException.ERR_DOWNLOAD_HTML, e);
        }
        String sts = extractSts(page);
        String jsUrl = extractJsUrl(page);
        Uri.Builder builder = Uri.parse("https://www.youtube.com/get_video_info").buildUpon()
                .appendQueryParameter("video_id", videoId)
                .appendQueryParameter("eurl", "https://youtube.googleapis.com/v/" + videoId);
        if (!TextUtils.isEmpty(sts)) {
            builder.appendQueryParameter("sts", sts);
        }
        Uri uri = builder.build();
        String videoInfoPage;
        try {
            videoInfoPage = HttpClientUtils.fetchPage(uri.toString(),
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36",
                    cookies);
        } catch (IOException e) {
            MethodTracker.trackEvent(pageUrl, cookies, null, null);
            throw new ExtractException(ExtractException.ERR_DOWNLOAD_HTML, e);
        }
        try {
            Map<String, String> jsonToMap = YoutubeUrlUtils.parseQuery(videoInfoPage);
            ExtractedVideo videoInfo = buildVideoInfo(videoId, jsonToMap);
            applySignatures(jsUrl, videoInfo);
            try {
                videoInfo.addPendingUrl(extractDashManifestUrl(jsUrl, jsonToMap));
            } catch (UnsupportedEncodingException | ExtractException e2) {
                e2.printStackTrace();
            }
            removeInvalidFormats(videoInfo.formats);
            return videoInfo;
        } catch (Exception e3) {
            MethodTracker.trackEvent(pageUrl, cookies, null, videoInfoPage);
            throw e3;
        }
    }

    /**
     * Parses "itag/size" pairs separated by commas. Entries without exactly one "/" are ignored,
     * and a null or empty input gives an empty map.
     */
    private Map<String, String> parseFmtList(String str) {
        Map<String, String> hashMap = new HashMap();
        if (str != null) {
            if (!str.isEmpty()) {
                for (String entry : str.split(",")) {
                    String[] parts = entry.split("/");
                    if (parts.length == 2) {
                        hashMap.put(parts[0].trim(), parts[1].trim());
                    }
                }
                return hashMap;
            }
        }
        return hashMap;
    }

    private List<Map<String, String>> parseUrlEncodedStreams(String str) {
        List<Map<String, String>> arrayList = new ArrayList();
        for (String parseQuery : str.split(","))
            arrayList.add(YoutubeUrlUtils.parseQuery(parseQuery));
        return arrayList;
    }

    /**
     * 提取js文件的url地址
     */
    private String extractJsUrl(String embed) {
        Matcher matcher = Pattern.compile("\"assets\":.+?\"js\":\\s*(\"[^\"]+\")").matcher(embed);
        if (!matcher.find()) {
            return null;
        }
        // The matched value is a quoted JSON string, so the backslash escapes and quotes are
        // stripped. A protocol-relative "//..." url is given an http: scheme.
        String replace = matcher.group(1).replace("\\", "").replace("\"", "");
        return replace.startsWith("//") ? "http:" + replace : replace;
    }

    private List<Map<String, String>> parsePlayerResponseStreams(String str) {
        List<Map<String, String>> arrayList = new ArrayList();
        try {
            JSONObject jSONObject = new JSONObject(str).getJSONObject("streamingData");
            JSONArray formats = jSONObject.optJSONArray("formats");
            JSONArray adaptiveFormats = jSONObject.optJSONArray("adaptiveFormats");
            if (formats != null) {
                addJsonFormats(formats, arrayList);
            }
            if (adaptiveFormats != null) {
                addJsonFormats(adaptiveFormats, arrayList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    private String extractSts(String str) {
        Matcher matcher = Pattern.compile("\"sts\"\\s*:\\s*(\\d+)").matcher(str);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(1);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ExtractedVideo extractMobilePage(String videoId) throws ExtractException {
        String str = null;
        String watchUrl = YoutubeUrlUtils.buildWatchUrl(videoId);
        Map<String, String> headerMap = new HashMap();

        String cookies = HttpClientUtils.getCookies(watchUrl, context);
        String userAgent = BundleSite.getUserAgent(this.context);
        if (cookies != null) {
            headerMap.put("Cookie", cookies);
        }
        if (userAgent == null) {
            userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1";
        }
        headerMap.put("User-Agent", userAgent);
        try {
            str = HttpClientUtils.fetchPage(watchUrl, headerMap);
        } catch (IOException e) {
            MethodTracker.trackEvent(watchUrl, cookies, null, null);
            throw new ExtractException(ExtractException.ERR_DOWNLOAD_HTML, e);
        }
        if (TextUtils.isEmpty(str)) {
            MethodTracker.trackEvent(watchUrl, cookies, null, str);
            throw new ExtractException(ExtractException.ERR_INVALID_HTML, "html is empty");
        }
        Matcher matcher = PLAYER_CONFIG_PATTERN.matcher(str);
        if (!matcher.find()) {
            MethodTracker.trackEvent(watchUrl, cookies, null, str);
            throw new ExtractException(ExtractException.ERR_PARSE, "parseMobilePage match failed.");
        }
        String group = matcher.group(1);
        ExtractedVideo videoInfo = null;
        try {
            videoInfo = parseVideoInfo(new JSONObject(group), videoId);
        } catch (JSONException e2) {
            MethodTracker.trackEvent(watchUrl, cookies, null, str);
            throw new ExtractException(ExtractException.ERR_JSON_EXCEPTION, e2);
        } catch (Exception e) {
            MethodTracker.trackEvent(watchUrl, cookies, null, str);
            throw e;
        }
        if (videoInfo != null) {
            videoInfo.pageUrl = watchUrl;
            videoInfo.alertMessage = extractAlertMessage(str);
        }
        return videoInfo;
    }

    public Context getContext() {
        return this.context;
    }

    public boolean isLoggedIn(String youtubeLink) {
        return hasLoginCookie(HttpClientUtils.getCookies(youtubeLink, this.context));
    }

    public ExtractedVideo extractVideo(String url, boolean isLogined) throws ExtractException {
        String videoId = YoutubeUrlUtils.getVideoId(url);
        boolean hasRobotCheck = hasRobotCheck(url);
        if (TextUtils.isEmpty(videoId)) {
            throw new ExtractException(ExtractException.ERR_INVALID_URL, "can't parse videoId:" + url);
        }
        // The request url is rebuilt from the videoId alone, so any other query parameters in the
        // input url are not sent.
        url = "https://www.youtube.com/watch?v=" + videoId + "&has_verified=1&bpctr=9999999999";
        // The cookies are sent only when they show a login, so anonymous requests go out with no
        // cookies at all.
        String buildHomeCookie = hasLoginCookie(buildDesktopCookie()) ? buildDesktopCookie() : null;
        String page;
        try {
            page = HttpClientUtils.fetchPage(url,
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36",
                    buildHomeCookie);
        } catch (IOException e) {
            MethodTracker.trackEvent(url, buildHomeCookie, null, null);
            reportRobotCheckIfNeeded(isLogined, hasRobotCheck, videoId, e);
            throw new ExtractException(ExtractException.ERR_DOWNLOAD_HTML, e);
        }
        if (TextUtils.isEmpty(page)) {
            MethodTracker.trackEvent(url, buildHomeCookie, null, page);
            throw new ExtractException(ExtractException.ERR_INVALID_HTML, "html is empty");
        }
        try {
            String artist = YoutubeWatchPageParser.extractMetadataText(page);
            return attachArtist(extractFromWatchPage(url, page, videoId, hasRobotCheck, isLogined), artist);
        } catch (Exception e2) {
            MethodTracker.trackEvent(url, buildHomeCookie, null, page);
            throw e2;
        }
    }

    private String buildHomeCookie() {
        return HttpClientUtils.getCookies("https://www.youtube.com", this.context);
    }

    /**
     * Prefers the "title" argument and falls back to videoDetails.title in player_response. On a
     * JSON error the result stays empty or null.
     */
    private String extractTitle(Map<String, String> args) {
        String title = args.get("title");
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        String playerResponse = args.get("player_response");
        if (TextUtils.isEmpty(playerResponse)) {
            return title;
        }
        try {
            title = new JSONObject(playerResponse).getJSONObject("videoDetails").getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return title;
    }

    private String extractDashManifestUrl(String jsUrl, Map<String, String> args) throws UnsupportedEncodingException, ExtractException {
        String str = args.get("dashmpd");
        if (str == null) {
            return null;
        }
        return decipherDashUrl(jsUrl, URLDecoder.decode(str, "UTF-8"));
    }

    /**
     * Tries each FALLBACK_PARAMS variant in order, with the last variant adding no el parameter.
     * Every dashmpd found is added to the set, and each failing variant is ignored so that the
     * remaining ones still run.
     */
    private void fetchVideoInfoVariants(String videoId, Set<String> set, String jsUrl, String sts) {
        for (String str : FALLBACK_PARAMS) {
            String infoUrl = "https://www.youtube.com/get_video_info?&video_id=" + videoId + str + "&ps=default&eurl=&gl=US&hl=en";
            if (!TextUtils.isEmpty(sts)) {
                infoUrl = infoUrl + "&sts=" + sts;
            }
            try {
                fetchDashUrl(infoUrl, set, jsUrl);
            } catch (ExtractException e) {
            }
        }
    }


    public ExtractedVideo extractAjaxVideo(String url) throws ExtractException {
        String videoId = YoutubeUrlUtils.getVideoId(url);
        if (TextUtils.isEmpty(videoId)) {
            throw new ExtractException(ExtractException.ERR_INVALID_URL, "can't parse videoId:" + url);
        }
        String buildHomeCookie = hasLoginCookie(buildHomeCookie()) ? buildHomeCookie() : null;
        String page;
        try {
            url = "https://m.youtube.com/watch?ajax=1&v=" + videoId;
            page = HttpClientUtils.fetchPage(
                    url,
                    "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1",
                    buildHomeCookie);
        } catch (IOException e) {
            MethodTracker.trackEvent(url, buildHomeCookie, null, null);
            throw new ExtractException(ExtractException.ERR_DOWNLOAD_HTML, e);
        }
        if (TextUtils.isEmpty(page)) {
            MethodTracker.trackEvent(url, buildHomeCookie, null, page);
            throw new ExtractException(ExtractException.ERR_INVALID_HTML, "html is empty");
        } else if (page.length() <= 4) {
            MethodTracker.trackEvent(url, buildHomeCookie, null, page);
            throw new ExtractException(ExtractException.ERR_INVALID_HTML, "invalid ajax response");
        } else {
            JSONObject jSONObject;
            try {
                // The first four characters of the ajax response come before the JSON and are cut
                // off. That is why a response of four characters or fewer is rejected above.
                jSONObject = new JSONObject(page.substring(4)).getJSONObject("content");
            } catch (JSONException e5) {
                MethodTracker.trackEvent(url, buildHomeCookie, null, page);
                throw new ExtractException(ExtractException.ERR_JSON_EXCEPTION, e5);
            }
            // A missing player_data or playability is not an error. Only an explicit "UNPLAYABLE"
            // stops here, with code 10.
            try {
                if ("UNPLAYABLE".equals(jSONObject.getJSONObject("player_data").getString("playability"))) {
                    String playability = jSONObject.getJSONObject("player_data").getString("playability");
                    MethodTracker.trackEvent(url, buildHomeCookie, null, page);
                    throw new ExtractException(ExtractException.ERR_NOT_PLAYABLE, playability);
                }
            } catch (JSONException e2) {
            }
            try {
                // For this path the config sits under "swfcfg" rather than at the top level.
                ExtractedVideo videoInfo = parseVideoInfo(jSONObject.getJSONObject("swfcfg"), videoId);
                if (videoInfo != null) {
                    videoInfo.pageUrl = url;
                }
                return videoInfo;
            } catch (JSONException e3) {
                MethodTracker.trackEvent(url, buildHomeCookie, null, page);
                throw new ExtractException(ExtractException.ERR_JSON_EXCEPTION, e3);
            } catch (Exception e4) {
                MethodTracker.trackEvent(url, buildHomeCookie, null, page);
                throw e4;
            }
        }
    }

    /**
     * An age-gate marker, or a missing ytplayer.config, leads to the embed path. If the embed path
     * fails, the mobile page is tried. Only when that also returns null is the embed error
     * rethrown. A mobile success sets RobotCheckState.recaptchaState.
     */
    private ExtractedVideo extractFromWatchPage(String url, String html, String videoId, boolean hasRobotCheck, boolean allowAjax) throws ExtractException {
        ExtractedVideo videoInfo;
        if (html.contains("player-age-gate-content\">")) {
            return extractFromEmbed(videoId);
        }
        Matcher matcher = Pattern.compile("ytplayer\\.config\\s*=\\s*(\\{.+?\\});").matcher(html);
        if (!matcher.find()) {
            try {
                return extractFromEmbed(videoId);
            } catch (ExtractException exception) {
                ExtractException embedException = exception;
                reportRobotCheckIfNeeded(allowAjax, hasRobotCheck, videoId, embedException);
                // extractMobilePage is given a bare videoId here, and that value is passed through
                // to YoutubeUrlUtils.buildWatchUrl.
                videoInfo = extractMobilePage(videoId);
                if (videoInfo == null) {
                    throw embedException;
                }
                RobotCheckState.recaptchaState.set(true);
                return videoInfo;
            }
        }
        Pair<Integer, Integer> findJsonSpan;
        String config = matcher.group(1);
        JSONObject configObject;
        try {
            configObject = new JSONObject(config);
        } catch (JSONException e) {
            try {
                // The lazy pattern can stop at the first "};" inside the JSON and cut it short. In
                // that case the balanced span is found from the match start, and the second index
                // is inclusive, hence the +1.
                findJsonSpan = JsonSpanFinder.findJsonSpan(html, matcher.start());
                if (findJsonSpan == null) {
                    throw new ExtractException(ExtractException.ERR_JSON_EXCEPTION, e);
                }
                config = html.substring(findJsonSpan.first, findJsonSpan.second + 1);
                configObject = new JSONObject(config);
            } catch (JSONException e2) {
                throw new ExtractException(ExtractException.ERR_JSON_EXCEPTION, e2);
            }
        }
        try {
            videoInfo = parseVideoInfo(configObject, videoId);
        } catch (JSONException e) {
            throw new ExtractException(ExtractException.ERR_JSON_EXCEPTION, e);
        }
        if (videoInfo != null) {
            videoInfo.pageUrl = url;
            videoInfo.alertMessage = extractAlertMessage(html);
        }
        return videoInfo;
    }

    private String readStsFromJson(JSONObject jSONObject) throws JSONException {
        return String.valueOf(jSONObject.getInt("sts"));
    }

    /**
     * Only logs, and only for a 429 response when the caller allows it, the url had no rc_rgm_st
     * and no login cookie is present. The current time is added as rc_rgm_st only to build the url
     * that the cookie lookup uses.
     */
    private void reportRobotCheckIfNeeded(boolean allowAjax, boolean hasRobotCheck, String videoId, Exception exception) {
        boolean isLoggedIn = isLoggedIn(String.format("%s%s&%s=%s", "https://m.youtube.com/watch?v=", videoId, "rc_rgm_st", System.currentTimeMillis()));
        if (allowAjax && !hasRobotCheck && !isLoggedIn && isRateLimited(exception)) {
            Log.e(TAG, "showRobotCheckingIfNeeded: is 429 ");
        }
    }

    /**
     * Checks for status 429 on the exception itself or on its direct cause, since fetch failures
     * usually arrive wrapped in ExtractException.
     */
    private boolean isRateLimited(Exception exception) {
        return (exception instanceof HttpException && ((HttpException) exception).getStatusCode() == 429) || (exception != null && (exception.getCause() instanceof HttpException) && ((HttpException) exception.getCause()).getStatusCode() == 429);
    }

    private String extractDashUrl(JSONObject jSONObject) throws UnsupportedEncodingException, ExtractException, JSONException {
        String readJsUrl = readJsUrl(jSONObject);
        JSONObject optJSONObject = jSONObject.getJSONObject("args");
        if (optJSONObject == null) {
            throw new ExtractException(ExtractException.ERR_PARSE, "No 'args' object");
        }
        return extractDashManifestUrl(readJsUrl, YoutubeUrlUtils.jsonToMap(optJSONObject));
    }

    /**
     * A cookie string counts as logged in when LOGIN_INFO or goojf is non-empty. Any parse
     * failure, including a null input, is treated as not logged in.
     */
    public boolean hasLoginCookie(String str) {
        try {
            Map<String, String> parseCookies = HttpClientUtils.parseCookies(str);
            String loginInfo = parseCookies.get("LOGIN_INFO");
            str = parseCookies.get("goojf");
            return (TextUtils.isEmpty(loginInfo) && TextUtils.isEmpty(str)) ? false : true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private ExtractedVideo parseVideoInfo(JSONObject jSONObject, String str) throws ExtractException, JSONException {
        JSONObject optJSONObject = jSONObject.getJSONObject("args");
        if (optJSONObject == null) {
            throw new ExtractException(ExtractException.ERR_PARSE, "No 'args' object");
        }
        ExtractedVideo buildVideoInfo = buildVideoInfo(str, YoutubeUrlUtils.jsonToMap(optJSONObject));
        buildVideoInfo.jsUrl = readJsUrl(jSONObject);
        try {
            // A missing or non-integer sts is stored as null instead of failing the whole parse.
            buildVideoInfo.sts = readStsFromJson(jSONObject);
        } catch (JSONException e) {
            buildVideoInfo.sts = null;
        }
        applySignatures(buildVideoInfo.jsUrl, buildVideoInfo);
        // This marker is not a real url. collectStreams sees it, expands it into the
        // get_video_info requests, and removes it before it walks the set.
        buildVideoInfo.addPendingUrl("_PLACE_HOLDER_GET_VIDEO_INFO_");
        try {
            buildVideoInfo.addPendingUrl(extractDashUrl(jSONObject));
        } catch (UnsupportedEncodingException | ExtractException e) {
            e.printStackTrace();
        }
        removeInvalidFormats(buildVideoInfo.formats);
        return buildVideoInfo;
    }

    /**
     * Raises code 11 with the server's "reason", or a default text, when no stream map of any kind
     * is present.
     */
    private ExtractedVideo buildVideoInfo(String str, Map<String, String> map) throws ExtractException {
        ExtractedVideo videoInfo = new ExtractedVideo();
        videoInfo.videoId = str;
        videoInfo.title = extractTitle(map);
        try {
            // A missing or non-numeric length_seconds leaves duration at 0, which lets
            // addFormatsWithHints fill it from approxDurationMs.
            videoInfo.duration = Long.valueOf(map.get("length_seconds"));
        } catch (Exception unused) {
        }
        videoInfo.thumbnailUrl = "https://i1.ytimg.com/vi/" + str + "/mqdefault.jpg";
        List collectStreamMaps = collectStreamMaps(map);
        if (collectStreamMaps != null) {
            if (collectStreamMaps.size() == 0) {
                str = map.get("reason");
                if (TextUtils.isEmpty(str)) {
                    str = "Not found format map";
                }
                throw new ExtractException(ExtractException.ERR_VIDEO_STRICT, str);
            }
        }
        addFormatsWithHints(collectStreamMaps, videoInfo, parseFmtList(map.get("fmt_list")));
        return videoInfo;
    }

    /**
     * Replaces the "/s/<hex>" segment of a DASH manifest url with "/signature/<deciphered>". A url
     * without such a segment is returned unchanged. If exactly one result does not come back, code
     * 7 is thrown.
     */
    private String decipherDashUrl(String jsUrl, String dashUrl) throws ExtractException {
        String group;
        Matcher matcher = Pattern.compile("/s/([a-fA-F0-9\\.]+)").matcher(dashUrl);
        if (matcher.find()) {
            group = matcher.group(1);
            List<DecipheredSignature> decipherSignatures = decipherSignatures(jsUrl, Collections.singletonList(group));
            if (decipherSignatures.size() == 1) {
                return dashUrl.replace("/s/" + group, "/signature/" + decipherSignatures.get(0).getDeciphered());
            }
            throw new ExtractException(ExtractException.ERR_DECIPHER, "Decrypt signature failed");
        }
        return dashUrl;
    }

    /**
     * Fetches every pending manifest url and merges its formats into a single ExtractedVideo. Failures
     * on individual urls are logged and skipped. The result is null when the set is null or no
     * manifest gave any formats.
     */
    public ExtractedVideo collectStreams(String videoId, Set<String> set, String jsUrl, String sts) {
        ExtractedVideo videoInfo = null;
        if (set == null) {
            return null;
        }
        // The marker must be removed before the loop, or parseDashManifest would be asked to fetch
        // it as a url.
        if (set.contains("_PLACE_HOLDER_GET_VIDEO_INFO_")) {
            fetchVideoInfoVariants(videoId, set, jsUrl, sts);
            set.remove("_PLACE_HOLDER_GET_VIDEO_INFO_");
        }
        for (String url : set) {
            try {
                videoInfo = parseDashManifest(videoInfo, url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return videoInfo;
    }

    /**
     * Reads one get_video_info response and adds its dashmpd to urls. When use_cipher_signature is
     * "True", the url is deciphered first, and a url that fails to decipher is dropped without
     * error.
     */
    private void fetchDashUrl(String url, Set<String> urls, String jsUrl) throws ExtractException {
        String buildHomeCookie = hasLoginCookie(buildDesktopCookie()) ? buildDesktopCookie() : null;
        String page;
        try {
            page = HttpClientUtils.fetchPage(
                    url,
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36",
                    buildHomeCookie);
        } catch (IOException e) {
            throw new ExtractException(ExtractException.ERR_DOWNLOAD_HTML, e);
        }
        if (TextUtils.isEmpty(page)) {
            throw new ExtractException(ExtractException.ERR_INVALID_HTML, "html is empty");
        }
        Map<String, String> parseQuery = YoutubeUrlUtils.parseQuery(page);
        if (parseQuery == null) {
            return;
        }
        if (TextUtils.equals("True", parseQuery.get("use_cipher_signature"))) {
            String dashUrl = parseQuery.get("dashmpd");
            if (TextUtils.isEmpty(dashUrl)) {
                return;
            }
            try {
                urls.add(decipherDashUrl(jsUrl, dashUrl));
            } catch (ExtractException exception) {
            }
            return;
        }
        String dashUrl = parseQuery.get("dashmpd");
        if (TextUtils.isEmpty(dashUrl)) {
            return;
        }
        urls.add(dashUrl);
    }

    /**
     * Downloads a DASH manifest and adds its representations to videoInfo. Only representations
     * whose url contains "/clen/" are kept. videoInfo comes back unchanged when the page is empty
     * or has no representations. An empty or blank url raises code 1.
     */
    public ExtractedVideo parseDashManifest(ExtractedVideo videoInfo, String url) throws ExtractException {
        if (TextUtils.isEmpty(url)) {
            throw new ExtractException(ExtractException.ERR_INVALID_URL, "The Url of dash manifest is empty");
        }

        String buildHomeCookie = hasLoginCookie(buildDesktopCookie()) ? buildDesktopCookie() : null;
        String page;
        try {
            page = HttpClientUtils.fetchPage(url,
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36",
                    buildHomeCookie);
        } catch (IOException e) {
            throw new ExtractException(ExtractException.ERR_DOWNLOAD_HTML, "Fetch dash manifest page failed");
        }
        if (TextUtils.isEmpty(page)) {
            return videoInfo;
        }
        List<DashManifestParser.DashRepresentation> parse;
        try {
            parse = new DashManifestParser().parse(page);
        } catch (XmlPullParserException | IOException e2) {
            throw new ExtractException(ExtractException.ERR_PARSE, "Parse dash manifest page failed");
        }
        if (parse != null && parse.size() != 0) {
            List<Map<String, String>> streamMaps = new LinkedList<>();
            for (DashManifestParser.DashRepresentation representation : parse) {
                if (!representation.url.contains("/clen/")) {
                    continue;
                }
                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("itag", representation.itag);
                hashMap.put("clen", representation.clen);
                hashMap.put("url", representation.url);
                streamMaps.add(hashMap);
            }
            // If no representation has "/clen/", streamMaps is empty and this returns videoInfo
            // unchanged, creating a fresh ExtractedVideo when it was null.
            return addFormats(streamMaps, videoInfo);
        }
        return videoInfo;
    }

    /**
     * A null "assets" gives a null jsUrl, and the decipher step then falls back to the cached
     * player url.
     */
    private String readJsUrl(JSONObject jSONObject) throws JSONException {
        if (jSONObject.isNull("assets")) {
            return null;
        }
        String string = jSONObject.getJSONObject("assets").getString("js");
        return string.startsWith("//") ? "http:" + string : string;
    }

    /**
     * Deciphers every non-empty signature in one batch. It then appends
     * "&<signatureParam>=<deciphered>" to each format whose signature matches the original value.
     * hasSignatures records whether any signature was found at all; when none were, the decipher
     * step is never called.
     */
    private void applySignatures(String jsUrl, ExtractedVideo videoInfo) throws ExtractException {
        List<String> arrayList = new ArrayList<>();

        for (StreamFormat streamFormat : videoInfo.formats) {
            if (!TextUtils.isEmpty(streamFormat.signature)) {
                arrayList.add(streamFormat.signature);
            }
        }

        Log.d(TAG, "signature size-" + videoInfo.videoId + "-" + arrayList.size());
        if (arrayList.size() == 0) {
            videoInfo.hasSignatures = false;
            return;
        }
        videoInfo.hasSignatures = true;
        // Matching is done by original signature value, so formats that share a signature all
        // receive the same deciphered value.
        for (DecipheredSignature signature : decipherSignatures(jsUrl, arrayList)) {
            for (StreamFormat format : videoInfo.formats) {
                if (TextUtils.equals(format.signature, signature.getOriginal())) {
                    String deciphered = signature.getDeciphered();
                    format.url = format.url + "&" + format.signatureParam + "=" + deciphered;
                    Log.d(TAG, "downloadUrl:" + format.url);
                }
            }
        }
    }

    /**
     * Builds one StreamFormat from a stream map, or returns null when no url can be found or the
     * itag is unknown. When the plain "url" is empty, the url and the other fields are unpacked
     * from "cipher" or "signatureCipher". The extra fields are written back into the given map, so
     * later reads of "s", "sp" and the like see them.
     */
    private StreamFormat buildStreamFormat(Map<String, String> map, ExtractedVideo videoInfo) {
        String url = map.get("url");
        if (TextUtils.isEmpty(url)) {
            String cipher = map.get("cipher");
            if (TextUtils.isEmpty(cipher)) {
                cipher = map.get("signatureCipher");
            }
            if (TextUtils.isEmpty(cipher)) {
                return null;
            }
            // Each pair is split on "=" and kept only if it has exactly two parts. A pair whose
            // value is empty or itself contains "=" is skipped, and one that fails to decode is
            // skipped after logging.
            for (String pair : cipher.split("&")) {
                String[] keyValue = pair.split("=");
                if (keyValue != null) {
                    if (keyValue.length == 2) {
                        try {
                            String value = URLDecoder.decode(keyValue[1], "UTF-8");
                            if (TextUtils.equals(keyValue[0], "url")) {
                                url = value;
                            } else {
                                map.put(keyValue[0], value);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (TextUtils.isEmpty(url)) {
                return null;
            }
        }
        StreamFormat forItag = StreamFormat.forItag(map.get("itag"), this.cipherEnabled);
        if (forItag == null) {
            return null;
        }
        forItag.url = url;
        // The signature still to be deciphered comes from "s", falling back to "sig". The
        // parameter name is replaced only when "sp" is present, so otherwise signatureParam keeps
        // whatever default StreamFormat.forItag gave it.
        String signature = map.get("s");
        if (TextUtils.isEmpty(signature)) {
            signature = map.get("sig");
        }
        String signatureParam = map.get("sp");
        if (!TextUtils.isEmpty(signatureParam)) {
            forItag.signatureParam = signatureParam;
        }
        forItag.signature = signature;
        forItag.type = map.get("type");
        forItag.clen = map.get("clen");
        return forItag;
    }

    private ExtractedVideo addFormats(List<Map<String, String>> list, ExtractedVideo videoInfo) {
        return addFormatsWithHints(list, videoInfo, new HashMap());
    }

    /**
     * Converts raw stream maps into StreamFormat entries on videoInfo, creating the ExtractedVideo and
     * its formats list when they are null. Maps with an unknown itag, or with no usable url, are
     * dropped by buildStreamFormat.
     */
    private ExtractedVideo addFormatsWithHints(List<Map<String, String>> streamList, ExtractedVideo videoInfo, Map<String, String> fmtListMap) {
        if (videoInfo == null) {
            videoInfo = new ExtractedVideo();
        }
        if (videoInfo.formats == null) {
            videoInfo.formats = new ArrayList();
        }
        HashSet hashSet = new HashSet();
        for (StreamFormat format : videoInfo.formats) {
            hashSet.add(format.getItag());
        }
        for (Map<String, String> map : streamList) {
            // Itags already present in the formats list are skipped, so the first source to supply
            // an itag wins. This holds both for earlier streams in the same list and for formats
            // added by an earlier call on the same ExtractedVideo.
            if (!hashSet.contains(map.get("itag"))) {
                // When the fmt_list hint says itag 36 is 180 pixels tall ("36" maps to a size
                // ending in "x180"), the itag is rewritten to "1800" before StreamFormat.forItag
                // looks it up. The itag 36 entry itself is then never added.
                if ("36".equals(map.get("itag")) && fmtListMap != null && fmtListMap.containsKey("36") && fmtListMap.get("36").endsWith("x180")) {
                    map.put("itag", "1800");
                }
                StreamFormat buildStreamFormat = buildStreamFormat(map, videoInfo);
                if (buildStreamFormat != null) {
                    // Duration is filled from the first stream that has approxDurationMs, and only
                    // if length_seconds did not already set it. Milliseconds round up to whole
                    // seconds, so 61001 ms becomes 62 and 61000 ms becomes 61.
                    if (videoInfo.duration == 0L && map.containsKey("approxDurationMs")) {
                        long durationMs = Long.parseLong(map.get("approxDurationMs"));
                        long seconds = durationMs / 1000L;
                        // round partial seconds up
                        if (durationMs % 1000L != 0L) {
                            seconds += 1L;
                        }
                        videoInfo.duration = seconds;
                    }
                    videoInfo.formats.add(buildStreamFormat);
                    hashSet.add(buildStreamFormat.getItag());
                }
            }
        }
        return videoInfo;
    }

    /**
     * When no jsUrl is given, the cached player url is used instead. Any exception from the
     * decipher is wrapped as code 3, and a null or empty result is reported as code 7. Callers
     * therefore either get a non-empty list or an exception.
     */
    private List<DecipheredSignature> decipherSignatures(String jsUrl, List<String> signatures) throws ExtractException {
        List<DecipheredSignature> links;
        String playerUrl = jsUrl;
        if (TextUtils.isEmpty(jsUrl)) {
            playerUrl = this.playerUrlCache.getPlayerUrl();
        }

        SignatureDecipher decipher = this.signatureDecipher;
        if (decipher == null) {
            throw new ExtractException(ExtractException.ERR_DECIPHER, "there is no signature decipher");
        }
        try {
            links = decipher.decipher(playerUrl, signatures);
        } catch (Exception e) {
            throw new ExtractException(ExtractException.ERR_NETWORK, e);
        }
        if (links != null) {
            if (links.size() != 0) {
                this.playerUrlCache.setPlayerUrl(playerUrl);
                return links;
            }
        }

        throw new ExtractException(ExtractException.ERR_DECIPHER, "decipher failed: player=" + playerUrl);
    }

    /**
     * Streams are collected in a fixed order: url_encoded_fmt_stream_map, then adaptive_fmts, then
     * player_response. Because the first entry per itag wins, this order also sets which source
     * takes precedence.
     */
    private List<Map<String, String>> collectStreamMaps(Map<String, String> args) {
        List<Map<String, String>> list = new ArrayList<>();
        String str = "url_encoded_fmt_stream_map";
        String value = args.get(str);
        if (!TextUtils.isEmpty(value)) {
            list.addAll(parseUrlEncodedStreams(value));
        }
        str = "adaptive_fmts";
        value = args.get(str);
        if (!TextUtils.isEmpty(value)) {
            list.addAll(parseUrlEncodedStreams(value));
        }
        str = "player_response";
        value = args.get(str);
        if (!TextUtils.isEmpty(value)) {
            list.addAll(parsePlayerResponseStreams(value));
        }
        return list;
    }

    /**
     * The "cipher" query values are merged over the plain fields, so on a key clash the cipher
     * value wins. Empty objects are skipped.
     */
    private void addJsonFormats(JSONArray jSONArray, List list) throws JSONException {
        for (int i = 0; i < jSONArray.length(); i++) {
            JSONObject jSONObject = (JSONObject) jSONArray.get(i);
            Map jsonToMap = YoutubeUrlUtils.jsonToMap(jSONObject);
            if (jSONObject.has("cipher")) {
                jsonToMap.putAll(YoutubeUrlUtils.parseQuery(jSONObject.getString("cipher")));
            }
            if (jsonToMap != null && jsonToMap.size() > 0) {
                list.add(jsonToMap);
            }
        }
    }

    /**
     * Drops formats whose clen is exactly "0" or whose type is FORMAT_STREAM_TYPE_OTF. A null clen
     * is kept.
     */
    private void removeInvalidFormats(List<StreamFormat> list) {
        Iterator<StreamFormat> it = list.iterator();
        while (it.hasNext()) {
            StreamFormat streamFormat = it.next();
            if (streamFormat.clen != null && streamFormat.clen.equals("0") || "FORMAT_STREAM_TYPE_OTF".equals(streamFormat.type)) {
                it.remove();
            }
        }
    }
}
