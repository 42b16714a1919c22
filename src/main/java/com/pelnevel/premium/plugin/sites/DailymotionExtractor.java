/*
 * Extracts downloadable formats for Dailymotion video pages. extract runs fetchVideoInfo, which
 * loads the page with a mobile Safari user agent. parseMetadata then finds the inline player
 * config, derives a metadata URL from it or from the video id, and fetches that JSON.
 * parseQualities turns each quality key into at most one Format, removeDuplicateFormats keeps one
 * per alias, and the VideoInfo gets title, duration and a poster. extract remaps every failure to
 * an ExtractException carrying the SiteExtractLog, except I/O errors, which are wrapped without
 * it.
 */
package com.pelnevel.premium.plugin.sites;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.pelnevel.premium.plugin.common.ExtractException;
import com.pelnevel.premium.plugin.common.SiteExtractLog;
import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.Format;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.models.VideoInfo;
import com.pelnevel.premium.plugin.utils.HttpClientUtils;

import app.extractor.util.HttpUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailymotionExtractor extends AbstractSite {

    /**
     * findQualityEntry looks rows up by quality key: column 0 is matched against the key from the
     * metadata's qualities object, column 1 becomes the format alias, and column 3 is parsed with
     * Integer.parseInt into the format's quality, so column 3 must stay a decimal integer string.
     */
    private final static String[][] qualityTable = {
        /* 0 */ {"stream_audio_url", "audio", "100000", "0"},
        /* 1 */ {"1080", "1080P HD", "770000", "16"},
        /* 2 */ {"720", "720P HD", "270000", "15"},
        /* 3 */ {"480", "480P", "110000", "14"},
        /* 4 */ {"380", "380P", "57000", "13"},
        /* 5 */ {"288", "288P", "56000", "12"},
        /* 6 */ {"240", "240P", "31000", "11"},
        /* 7 */ {"184", "184P", "33000", "10"},
        /* 8 */ {"144", "144P", "13400", "9"},
        /* 9 */ {"112", "112P", "11400", "8"},
    };

    /**
     * Captures the object assigned to __PLAYER_CONFIG__ up to the first "};" after it; because .
     * does not match line breaks here, the whole object must sit on one line of the page.
     */
    private final static Pattern playerConfigPattern = Pattern.compile("__PLAYER_CONFIG__\\s*=\\s*(\\{.+?\\});");
    /**
     * Group 1 is the id after /video/ or /embed/video/, stopping at the first character that is
     * not a word character or hyphen; e.g. "dailymotion.com/embed/video/x7abc?x=1" gives "x7abc".
     */
    private final static Pattern videoIdPattern = Pattern.compile("dailymotion\\.com/(?:embed/)?video/([\\w\\d_-]+)");

    /**
     * An empty or null page fails with ERR_INVALID_HTML before any parsing, after the body has
     * been logged; the video id is taken from the page URL, not from the HTML.
     */
    private VideoInfo fetchVideoInfo(PageContext page, SiteExtractLog log) 
            throws ExtractException, IOException, JSONException {
        String html = HttpClientUtils.fetchPage(page, 
                "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1",
                log);
        log.putInfo("body", html);
        if (TextUtils.isEmpty(html)) {
            throw new ExtractException(ExtractException.ERR_INVALID_HTML, "html is empty", log);
        }

        return parseMetadata(html, page.getUrl(), extractVideoId(page.getUrl()));
    }

    public DailymotionExtractor() {
        super(null, new String[]{"www\\.dailymotion\\.com"}, new String[]{"/video/[^/]+"});
    }

    /**
     * The referer argument is only the URL whose cookies are read; parseQualities passes the
     * stream URL itself. Any Throwable from CookieManager is swallowed, so the map still carries
     * the desktop User-Agent.
     */
    private Map<String, List<String>> buildHeaders(String referer) {
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        List<String> list = new ArrayList<String>();
        list.add("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36");
        headers.put("User-Agent", list);

        try {
            String cookie = CookieManager.getInstance().getCookie(referer);
            if (!TextUtils.isEmpty(cookie)) {
                List<String> cookies = new ArrayList<String>();
                cookies.add(cookie);
                headers.put("Cookie", cookies);
            }
        } catch (Throwable throwable) {}
        return headers;
    }

    /**
     * Linear scan by exact key; returns null for keys not in qualityTable, which parseQualities
     * turns into alias = key and quality 0.
     */
    private String[] findQualityEntry(String key) {
        for (String[] entry : qualityTable) {
            if (entry[0].equals(key)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public ExtractResult extract(PageContext page, PartialResultListener listener) throws Exception {
        SiteExtractLog log = new SiteExtractLog();
        try {
            ExtractResult result = new ExtractResult();
            result.setContext(page);
            result.setVideoInfo(fetchVideoInfo(page, log));
            return result;
        } catch (Exception error) {
            log.setExtractInfo(page.getUrl(), 0, error.getMessage(), error.toString());
            if (error instanceof IOException) {
                throw new ExtractException(ExtractException.ERR_IOException, error);
            } else if (error instanceof JSONException) {
                // JSON errors, such as a missing "mode" or "title", are tagged with extract_code 6
                // and reported as ERR_PARSE.
                log.putInfo("extract_code", 6);
                throw new ExtractException(ExtractException.ERR_PARSE, error, log);
            } else if (error instanceof ExtractException) {
                log.putInfo("extract_code", ((ExtractException)error).getErrorCode());
                ((ExtractException)error).setSiteExtractLog(log);
                throw error;
            } else {
                throw new ExtractException(ExtractException.ERR_UNKNOWN, error, log);
            }
        }
    }

    /**
     * Throws ERR_PARSE when no player config is found; getJSONObject("context") throws
     * JSONException when the config lacks that key, and extract maps that to ERR_PARSE as well.
     */
    private VideoInfo parseMetadata(String html, String url, String videoId)
            throws ExtractException, JSONException, IOException {
        Matcher matcher = playerConfigPattern.matcher(html);
        if (!matcher.find()) {
            throw new ExtractException(ExtractException.ERR_PARSE, "player config not matched");
        }

        JSONObject playerConfig = new JSONObject(matcher.group(1));
        JSONObject config = playerConfig.getJSONObject("context");


        // Prefers metadata_template_url, then metadata_template_url1, replacing the ":videoId"
        // placeholder in either. Only when both are absent is the URL built from the video id,
        // with the page URL percent-encoded as embedder.
        String metadata_url = config.optString("metadata_template_url", null);
        if (metadata_url == null) {
            metadata_url = config.optString("metadata_template_url1", null);
            if (metadata_url == null) {
                try {
                metadata_url = "https://www.dailymotion.com/player/metadata/video/" + videoId +
                        "?embedder=" + URLEncoder.encode(url, "UTF-8") +
                        "&integration=inline&GK_PV5_NEON=1";
                }catch (UnsupportedEncodingException e) {
                    throw new ExtractException(ExtractException.ERR_PARSE, e.getMessage());
                }
            } else {
                metadata_url = metadata_url.replace(":videoId", videoId);
            }
        } else {
            metadata_url = metadata_url.replace(":videoId", videoId);
        }

        // The response must be a JSON object holding mode, duration, qualities and title, or the
        // getString, getLong and getJSONObject calls below throw JSONException.
        String jsonString = HttpUtil.fetch(metadata_url);

        JSONObject metadata = new JSONObject(jsonString);
        String mode = metadata.getString("mode");
        // Live streams are rejected before any formats are read, matching "live" in any letter
        // case.
        if ("live".equalsIgnoreCase(mode)) {
            throw new ExtractException(ExtractException.ERR_HLS_LIVE_STREAM, "no support live stream");
        }

        long durationInSecond = metadata.getLong("duration");
        JSONObject formatMap = metadata.getJSONObject("qualities");
        List<Format> formats = parseQualities(formatMap, durationInSecond);
        if (formats == null || formats.size() <= 0) {
            throw new ExtractException(ExtractException.ERR_PARSE, "formats is empty");
        }
        // Deduplication runs after the emptiness check; since the first format of each alias is
        // kept, the list stays non-empty before sortFormats orders it.
        formats = removeDuplicateFormats(formats);

        VideoInfo info = new VideoInfo();
        info.setFormats(formats);
        info.sortFormats();
        info.setThumbnailUrl(pickPosterUrl(metadata));
        info.setDurationInSecond(durationInSecond);
        info.setTitle(metadata.getString("title"));
        return info;
    }

    /**
     * Returns the URL under key "360" or "480", whichever the key iterator yields first. With
     * neither present it returns the last URL iterated, and a missing "posters" object yields null
     * after the JSONException is printed.
     */
    private String pickPosterUrl(JSONObject metadata) {
        String thumbUrl = null;
        try {
            JSONObject poster = metadata.getJSONObject("posters");
            Iterator< String > objiter = (poster == null ? null : poster.keys());
            if (objiter != null) {
                while (objiter.hasNext()) {
                    String key = objiter.next();
                    thumbUrl = poster.getString(key);
                    if (key.equals("360") || key.equals("480")) {
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return thumbUrl;
    }
    /**
     * For each quality key, only the first item typed video/mp4 or application/x-mpegURL becomes a
     * Format. The break ends the scan, so later items under that key are dropped, and keys with no
     * such item add nothing. HLS items are labelled ext "mp4" too. Example: key "720" gets alias
     * "720P HD" and quality 15 from qualityTable, while an unlisted key such as "auto" keeps
     * "auto" as alias with quality 0.
     */
    private List<Format> parseQualities(JSONObject formatMap, long durationInSecond)
            throws JSONException {
        List<Format> formats = new ArrayList<Format>();
        Iterator<String> keys = formatMap.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray items = formatMap.getJSONArray(key);
            for (int j = 0; j < items.length(); j ++) {
                JSONObject item = items.getJSONObject(j);
                String mime = item.getString("type");
                if (!TextUtils.equals("video/mp4", mime) && !TextUtils.equals("application/x-mpegURL", mime)) {
                    continue;
                 }
                 String url = item.getString("url");
                 String[] entry = findQualityEntry(key);

                 Format format = new Format();
                 format.setTag(key);
                 format.setExt("mp4");
                 format.setDownloadUrl(url);
                 format.setHeaders(buildHeaders(url));
                 format.setAlias(entry != null ? entry[1] : key);
                 format.setQuality(entry != null ? Integer.parseInt(entry[3]) : 0);
                 formats.add(format);
                 break;
            }
        }
        return formats;
    }

    /**
     * Keeps the first Format seen for each alias and preserves order, so when two keys map to the
     * same alias, the one the key iterator produced earlier wins; null input returns null.
     */
    public List<Format> removeDuplicateFormats(List<Format> formats) {
        if (formats == null) {
            return null;
        }

        Set<String> addedMap = new HashSet< String >();
        List<Format> result = new ArrayList< Format >();
        for (Format format: formats) {
            if (addedMap.contains(format.getAlias())) {
                continue;
            }
            result.add(format);
            addedMap.add(format.getAlias());
        }
        return result;
    }

    /**
     * Throws ERR_PARSE naming the URL when no id is found, e.g. for a URL without a /video/
     * segment.
     */
    private String extractVideoId(String url) throws ExtractException {
        Matcher matcher = videoIdPattern.matcher(url);
        if (!matcher.find()) {
            throw new ExtractException(ExtractException.ERR_PARSE, "extract video id failed. " + url);
        }
        return matcher.group(1);
    }

}
