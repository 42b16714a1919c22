/*
 * Builds video info for a page on its host. It reads the numeric id from the page path, finds the
 * player script the page links to, and takes a version number and a salt from that script. The
 * version picks the JSON API URL for the id. The salt decodes the key inside each quality's stream
 * URL before buildDownloads turns each URL into a download entry. The version and salt pair is
 * cached per script URL for the life of the instance, so later pages that link the same script
 * skip that fetch.
 */
package app.extractor;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;
import com.pelnevel.premium.plugin.utils.UrlExtensionUtil;

import app.video.extractor.VideoExtractorException;
import app.extractor.util.DownloadInfos;
import app.extractor.util.HttpUtil;
import app.extractor.util.ExtractorLog;
import app.extractor.util.StringUtils;
import app.extractor.util.UrlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class BeegVideoExtractor extends BaseExtractor {
    /**
     * Must match the whole src attribute, with or without a scheme; the trailing lazy wildcard
     * lets any query suffix through.
     */
    public static final Pattern cplScriptPattern =
            Pattern.compile("(?:https?:)?//beeg\\.com/static/cpl/\\d+\\.js.*?");
    public static final Pattern versionPattern = Pattern.compile("beeg_version=(\\d+)");
    public static final Pattern saltPattern = Pattern.compile("beeg_salt=\"([^\"]+)\"");
    /**
     * Quality keys read from the API JSON; the download list follows this order and skips keys
     * that are null or empty.
     */
    public static final String[] qualities = {"240p", "480p", "720p"};
    /**
     * Used with matches(), so only a path of one slash plus digits, such as /1234, yields an id.
     */
    public static final Pattern idPattern = Pattern.compile("/(\\d+)");
    /**
     * Captures the encoded key between /key= and the first URL-encoded comma before end=.
     */
    public static final Pattern keyPattern = Pattern.compile("/key=(.*?)%2Cend=");

    /**
     * Splits the string into chunks of {@code chunkSize} counted from its end
     * and joins them in reverse order.
     */
    private static String reverseChunks(String data, int chunkSize) {
        final StringBuilder sb = new StringBuilder();
        // Walks back from the end, so only the front chunk can be short: abcdefg with size 3 gives
        // efg, bcd, a, joined as efgbcda.
        for (int i = data.length(); i > 0; ) {
            final int ni = i - chunkSize;
            final String part = data.substring(ni < 0 ? 0 : ni, i);
            sb.append(part);
            i = ni;
        }
        return sb.toString();
    }

    /**
     * Keyed by script URL; values hold the parsed version and salt.
     */
    private ConcurrentHashMap<String, CplContext> cache = new ConcurrentHashMap<>();

    public BeegVideoExtractor() {
        super("beeg.com", "/\\d+");
    }

    /**
     * A new context is built only when both the version and the salt are found; otherwise this
     * returns null, and null is never cached.
     */
    private CplContext loadCplContext(String scriptSrc) throws IOException {
        CplContext ctx = cache.get(scriptSrc);
        if (ctx == null) {
            ExtractorLog.info("cpl %s not in cache", scriptSrc);
            final String script = HttpUtil.fetch(scriptSrc);
            Matcher versionMatcher = versionPattern.matcher(script);
            Matcher saltMatcher = saltPattern.matcher(script);
            if (versionMatcher.find() && saltMatcher.find()) {
                ctx = new CplContext();
                ctx.setVersion(versionMatcher.group(1));
                        ctx.setSalt(saltMatcher.group(1));
            }
        }
        if (ctx != null) {
            cache.put(scriptSrc, ctx);
        }
        return ctx;
    }

    /**
     * Each character of the URL-decoded key is shifted down by the matching salt character's code
     * modulo 21, cycling through the salt. A salt character with code 65 gives 65 % 21 = 2, so
     * that position drops by 2. The result is regrouped in chunks of three. Returns null when URL
     * decoding gives null.
     */
    private static String decodeKey(String src, String key) {
        {
            src = UrlUtils.decodeUrl(src);
            if (src == null)
                return null;
            final char[] result = new char[src.length()];
            for (int i = 0; i < src.length(); i++) {
                result[i] = (char) (src.charAt(i) - (key.charAt(i % key.length()) % 21));
            }
            return reverseChunks(new String(result), 3);
        }
    }

    private List<DownloadInfo> buildDownloads(
            JSONObject videoJson, String referer, CplContext ctx)
            throws IOException {
        List<DownloadInfo> dis = new ArrayList<>();
        for (String quality : qualities) {
            // isNull is true for a missing key and for an explicit JSON null, so both skip this
            // quality.
            if (videoJson.isNull(quality))
                continue;
            String videoUrl = videoJson.optString(quality);
            if (StringUtils.isNotEmpty(videoUrl)) {
                videoUrl = videoUrl.replace("{DATA_MARKERS}","data=mobile.XX");
                final Matcher keyMatcher = keyPattern.matcher(videoUrl);
                if (keyMatcher.find()) {
                    final String key = keyMatcher.group(1);
                    final String newKey = decodeKey(key, ctx.getSalt());
                    // The key regex is reused, so every key segment gets the decoded key.
                    // quoteReplacement keeps $ and backslashes literal, and %% in the format emits
                    // one %.
                    videoUrl = videoUrl.replaceAll(keyPattern.pattern(),
                            String.format("/key=%s%%2Cend=", Matcher.quoteReplacement(newKey)));
                }
                // Protocol-relative URLs get an http: scheme before the extension lookup.
                if (videoUrl.startsWith("//")) {
                    videoUrl = "http:" + videoUrl;
                }
                final String ext = UrlExtensionUtil.getExtension(videoUrl);
                // The label reads like MP4 - 720P; the size is passed as 0.
                final DownloadInfo di = DownloadInfos.create(ext.toUpperCase() + " - " + quality.toUpperCase(),
                        ext,
                        referer,
                        videoUrl,
                        0);
                dis.add(di);
            }
        }
        return dis;
    }

    @Override
    VideoInfo extractVideoInfo(Document doc, Map<String, Object> extras) throws IOException, VideoExtractorException {
        VideoInfo result = new VideoInfo();
        {
            // 5 minutes converts to 300 seconds.
            result.setExpires((int) TimeUnit.MINUTES.toSeconds(5));
            final String path = UrlUtils.getPath(doc.baseUri());
            Matcher idMatcher = idPattern.matcher(path);
            if (!idMatcher.matches()) {
                throw new VideoExtractorException("cannot get id");
            }
            final String id = idMatcher.group(1);
            String cplScriptSrc = null;
            // A script tag without src gives an empty string, which fails the pattern; the first
            // match wins.
            for (Element el : doc.select("script")) {
                final String src = el.attr("src");
                if (cplScriptPattern.matcher(src).matches()) {
                    cplScriptSrc = src;
                    break;
                }
            }
            if (cplScriptSrc == null) {
                throw new VideoExtractorException("cpl script not found");
            }
            // Null here means the script lacked a version or a salt.
            final CplContext ctx = loadCplContext(cplScriptSrc);
            if (ctx == null) {
                throw new VideoExtractorException("get cpl context failed");
            }
            final String apiUrl = String.format("http://beeg.com/api/v6/%s/video/%s",
                    ctx.getVersion(),
                    id);
            String response = HttpUtil.fetch(apiUrl);

            try {
                final JSONObject videoJson = new JSONObject(response);
                result.setTitle(videoJson.getString("title"));
                // The duration must be present and parse as an int.
                result.setDuration(Integer.parseInt(videoJson.getString("duration")));
                result.setThumbnail(String.format("http://img.beeg.com/320x180/%s.jpg", id));

                List<DownloadInfo> dis = buildDownloads(videoJson, doc.baseUri(), ctx);
                result.setDownloadInfoList(dis);
            } catch (JSONException e) {
                throw new VideoExtractorException("cannot handle video json", e);
            }
        }
        return result;
    }

    /**
     * Lombok generates accessors, equals, hashCode and toString.
     */
    @lombok.Data
    @lombok.EqualsAndHashCode
    @lombok.ToString
    @lombok.NoArgsConstructor
    private static class CplContext {
        private String version;
        private String salt;
    }
}
