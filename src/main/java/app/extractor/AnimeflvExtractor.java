/*
 * Resolves pages of one anime site into a VideoInfo with a title, thumbnail, download list and a
 * 30-minute expiry. parse first builds the result from title, image and videos values in params,
 * then falls back to super.parse, and retries that once with a user agent stripped of "; wv".
 * Either way a JSON object with a SUB array is walked by parseSubList, which hands each http code
 * URL to resolveUrl. resolveUrl unwraps redirector links and dispatches by host through
 * ResolverRegistry to a SourceResolver. The params field must be set before any fetch so
 * buildHeaders sees the caller's cookie and user agent.
 */
package app.extractor;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.DownloadPartInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;
import com.pelnevel.premium.plugin.utils.UrlExtensionUtil;

import app.video.extractor.ErrorContext;
import app.video.extractor.VideoExtractorException;
import app.extractor.util.DownloadInfos;
import app.extractor.util.HttpUtil;
import app.extractor.util.JsoupUtils;
import app.extractor.util.ExtractorLog;
import app.extractor.util.StringUtils;
import app.extractor.util.UrlUtils;
import app.extractor.util.codec.DataDecoder;
import app.http.Header;
import app.processor.HeaderProcessor;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Extractor of <a href="http://animeflv.net">AnimeFLV</a> site.
 */
public class AnimeflvExtractor extends BaseExtractor {

    /**
     * Captures the inline object assigned to videos, from its '{' to the last "};" on the same
     * line, because '.' does not cross line breaks without DOTALL. The group keeps the trailing
     * semicolon. For example, var videos = {"SUB":[...]}; gives {"SUB":[...]};.
     */
    private static final Pattern VIDEOS_PATTERN = Pattern.compile("var videos = (\\{[^\\}].*\\};)");

    /**
     * Captures the quoted value of a redir variable, with any spacing around the equals sign.
     */
    private static final Pattern REDIRECT_PATTERN = Pattern.compile("var\\s*redir\\s*=\\s*\"([^\"]*)\"");

    /**
     * DOTALL lets the match span the lines between the player's 'ended' handler and the later
     * window.location.href assignment, whose quoted target must contain rapidvideo.
     */
    private static final Pattern RAPIDVIDEO_PATTERN = Pattern.compile(".*player\\.on\\('ended'" +
            ".*window\\.location\\.href *= *\"(.*rapidvideo[^\"]*)\"", Pattern.DOTALL);

    private static final Pattern EMBED_URL_PATTERN = Pattern.compile("src=\"([^\"]*)\"");
    private static final Pattern ANIMEFLV_OPTIONS_PATTERN = Pattern.compile("<a\\shref=\"#option\\d\".*?>([\\w]+)<//a>");

    /**
     * Known source resolvers for the supported play-location hosts.
     */
    private final ResolverRegistry resolvers = new ResolverRegistry();

    /**
     * Adds a Cookie header only when params holds a non-blank cookie. The referer and user agent
     * always come from the arguments and getRequestUserAgent.
     */
    private List<Header> buildHeaders(String referer) {
        List<Header> headers = HttpUtil.createHeaders(referer, getRequestUserAgent());
        String cookie = getCookie();
        if (StringUtils.isNotBlank(cookie)) {
            headers.add(new Header("Cookie", cookie));
        }
        return headers;
    }

    /**
     * Uses the site root as referer for every page fetched through this helper.
     */
    private String fetchPage(String url) throws IOException {
        return HttpUtil.fetch(url, buildHeaders("http://animeflv.net/"));
    }

    /**
     * Caller options shared by the helpers: getCookie and getRequestUserAgent read it, and
     * extractFromMap and extractVideoInfo set it. While it is null, no cookie is sent and the
     * built-in mobile user agent is used.
     */
    private Map<String, Object> params;

    public AnimeflvExtractor() {
        super("animeflv.net", "/ver/[\\w-]+\\.html", "/ver/\\d+/[\\w-]+", "/ver/[\\w-]+\\d+");
    }

    /**
     * Fetch download informations from some special sources directly.
     *
     * @param url get the download url from this
     * @return download informations, or {@code null} if resolve failed
     */
    private List<DownloadInfo> resolveUrl(String url) throws VideoExtractorException {
        // A redirector that cannot be fetched or matched leaves the URL unchanged, so the host
        // lookup below still runs on the original link.
        if (url.contains("redirector.php")) {
            try {
                url = resolveRedirector(url);
            } catch (Exception e) {
                // keep the original url when the redirector cannot be resolved
            }
        }

        // Gives null when the host has no registered resolver or the resolver hit an IOException,
        // and null or empty ends the method with null.
        List<DownloadInfo> downloadInfo = resolvers.findDownloads(url);

        if (downloadInfo == null || downloadInfo.isEmpty())
            return null;

        // Drops every entry whose length cannot be confirmed. If all are dropped, an empty list is
        // returned and parseSubList moves on to the next SUB entry.
        for (Iterator<DownloadInfo> iter = downloadInfo.iterator(); iter.hasNext();) {
            DownloadInfo info = iter.next();
            if (!ensureFileSize(info))
                iter.remove();
        }
        return downloadInfo;
    }

    /**
     * Resolve the direct url behind a redirector.php link.
     */
    private String resolveRedirector(String url) throws IOException, VideoExtractorException {
        String html = fetchPage(url);

        // check for a player 'ended' handler that sends the page to a rapidvideo url
        Matcher matcher = RAPIDVIDEO_PATTERN.matcher(html);
        // The rapidvideo handler is checked before the redir variable, so a page holding both
        // yields the rapidvideo URL.
        if (matcher.find()) {
            return matcher.group(1);
        }

        // check if something like var redir = "https://redirector.googlevideo.com/x";
        matcher = REDIRECT_PATTERN.matcher(html);
        if (matcher.find()) {
            return matcher.group(1);
        }

        // The page HTML is appended to the message. resolveUrl discards this exception and keeps
        // the original URL.
        throw new VideoExtractorException("extracted failed,s1.animeflv.net/redirector.php source page maybe " +
                "had been changed;"+ html);
    }

    private String getCookie() {
        String cookie = null;
        if (params != null) {
            cookie = (String) params.get("cookie");
        }
        return cookie;
    }

    private String getRequestUserAgent() {

        String userAgent = null;
        if (params != null) {
            userAgent = (String) params.get("userAgent");
        }

        // Falls back to a fixed iPhone Safari user agent when params is unset or has no userAgent
        // entry.
        if (userAgent == null) {
            userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) " +
                    "AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1";
        }
        return userAgent;
    }

    private String fetchPageWithReferer(String pageUrl, String refer) throws IOException {

        return HttpUtil.fetch(pageUrl, buildHeaders(refer));
    }

    /**
     * A positive size is accepted without a request. Otherwise only the first URL of the first
     * part is probed, and the length found is written onto that part.
     */
    private boolean ensureFileSize(DownloadInfo info) {
        if (info.getSize() > 0)
            return true;
        DownloadPartInfo part = info.getPartList().get(0);
        String url = part.getUrlList().get(0);
        Long videoSize;
        try {
            // The first attempt uses headers derived from the part itself; on IOException a second
            // attempt uses this extractor's headers with an empty referer.
            videoSize = HttpUtil.getContentLength(url, false, HeaderProcessor.buildHeaders(part));
        } catch (IOException e1) {
            // retry with the extractor's own headers
            try {
                videoSize = HttpUtil.getContentLength(url, false, buildHeaders(""));
            } catch (IOException e) {
                // When both attempts fail, the first failure is logged and the entry is rejected.
                ExtractorLog.warn(e1, "request video size failure. " + part.getUrlList().get(0));
                return false;
            }
        }
        // A missing or zero length also rejects the entry, so resolveUrl removes it.
        if (videoSize == null || videoSize == 0) {
            return false;
        }
        part.setSize(videoSize);

        return true;
    }

    @Override
    public VideoInfo parse(URI pageUrl, Map<String, Object> params) throws VideoExtractorException, IOException {
        VideoInfo firstPass = null;
        // user agent without the WebView marker, used for a second attempt
        String alternativeUA = null;
        // With no params, both the map shortcut and the user-agent retry are skipped, and only the
        // page parse runs.
        if (params != null) {
            firstPass = extractFromMap(params);
            if (firstPass != null) {
                renameDownloads(firstPass);
                return firstPass;
            }
            Object uaString = params.get("userAgent");
            if (uaString instanceof String) {
                String ua = (String) uaString;
                // Removing "; wv" yields a second user agent for the retry: "Mozilla/5.0 (Linux;
                // Android 10; wv)" becomes "Mozilla/5.0 (Linux; Android 10)".
                if (ua.contains("; wv")) {
                    alternativeUA = ua.replace("; wv", "");
                }
            }
        }
        Exception error = null;
        try {
            // An exception from the first parse is remembered rather than thrown, so the retry
            // below can still run.
            firstPass = super.parse(pageUrl, params);
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
        }
        if (firstPass == null && alternativeUA != null) {
            // The retry writes the new user agent into the caller's map, which getRequestUserAgent
            // then reads for every fetch.
            params.put("userAgent", alternativeUA);
            try {
                firstPass = super.parse(pageUrl, params);
            } catch (Exception e) {
                if (error != null)
                    error = e;
            }
        }
        // A result from either attempt wins over any stored error. Otherwise a
        // VideoExtractorException or IOException is rethrown as is, and any other exception is
        // wrapped with an empty error context.
        if (firstPass != null) {
            return firstPass;
        } else if (error instanceof VideoExtractorException) {
            throw (VideoExtractorException) error;
        } else if (error instanceof IOException) {
            throw (IOException) error;
        } else if (error != null) {
            throw new VideoExtractorException("unknown error", error, new ErrorContext(new HashMap<String, Object>()));
        }
        // Reached only when no attempt produced a result and no exception was stored.
        return null;
    }

    private VideoInfo extractFromMap(Map<String, Object> params) {
        Object title = params.get("title");
        Object thumb = params.get("image");
        Object videos = params.get("videos");

        // All three values must be strings. If any is missing, or if building fails and the
        // exception is swallowed below, null is returned and parse fetches the page instead.
        if (title instanceof String && thumb instanceof String && videos instanceof String) {
            try {
                this.params = params; // inject params so get extra info
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.setTitle((String) title);
                videoInfo.setThumbnail((String) thumb);
                // videos is JSON text holding the SUB array. Each resolver fetch in this call
                // already sees the cookie and user agent from params.
                videoInfo.setDownloadInfoList(parseSubList(new JSONObject((String) videos)));
                // The result expires after 30 minutes, that is 1800 seconds.
                videoInfo.setExpires((int) TimeUnit.MINUTES.toSeconds(30));
                DownloadInfos.enableGetForVideoSize(params);
                return videoInfo;
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected VideoInfo extractVideoInfo(Document htmlSource, Map<String, Object> params) throws VideoExtractorException {
        // Stored first, so that fetches made while resolving the download list use the caller's
        // cookie and user agent.
        this.params = params;
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setTitle(JsoupUtils.selectAttr(htmlSource, "meta[property=og:title]", "content"));
        videoInfo.setThumbnail(JsoupUtils.selectAttr((org.jsoup.nodes.Element) htmlSource, "meta[property=og:image]", "content"));
        fillVideoInfo(videoInfo, htmlSource);
        videoInfo.setExpires((int) TimeUnit.MINUTES.toSeconds(30));
        DownloadInfos.enableGetForVideoSize(params);
        return videoInfo;
    }

    /**
     * Fill download list of the VideoInfo
     *
     * @param videoInfo  to be filled
     * @param htmlSource parsed from specific url
     * @throws VideoExtractorException
     */
    protected void fillVideoInfo(VideoInfo videoInfo, Document htmlSource) throws VideoExtractorException {
        videoInfo.setDownloadInfoList(parseVideos(htmlSource));
    }

    @SneakyThrows
    private List<DownloadInfo> parseVideos(Document htmlSource) throws VideoExtractorException {
        // The whole serialized page is searched, so the videos assignment may sit in any inline
        // script.
        Matcher redirectMatcher = VIDEOS_PATTERN.matcher(htmlSource.html());

        if (redirectMatcher.find()) {
            String body = redirectMatcher.group(1);
            return parseSubList(new JSONObject(body));
        }

        throw new VideoExtractorException("not find video download url");
    }

    @SneakyThrows
    private List<DownloadInfo> parseSubList(JSONObject videos) throws VideoExtractorException {
        // A missing SUB array or a missing code in an entry ends the walk with a JSON exception,
        // which the SneakyThrows annotation lets through unchecked.
        JSONArray array = videos.getJSONArray("SUB");
        for (int i = 0, len = array.length(); i < len; ++i) {
            JSONObject sub = array.getJSONObject(i);
            String code = sub.getString("code");
            // Only absolute http or https codes are tried. Embedded HTML or other player codes are
            // skipped.
            if (code == null || code.length() <= 0 || !code.startsWith("http"))
                continue;
            // The first entry whose resolution yields a non-empty list wins, and later entries are
            // never requested.
            List<DownloadInfo> list = resolveUrl(code);
            if (list != null && !list.isEmpty()) {

                return list;
            }


        }
        throw new VideoExtractorException("not find video download url");
    }

    class ResolverRegistry {
        /**
         * Keyed by exact host, so a subdomain of a registered host finds no resolver. Both the s3
         * and the s1 host share the S3Resolver logic.
         */
        private final Map<String, SourceResolver> resolvers = new HashMap<>();

        public ResolverRegistry() {
            resolvers.put("s3.animeflv.com", new S3Resolver());

            resolvers.put("s1.animeflv.net", new S3Resolver());

            resolvers.put("www.rapidvideo.com", new RapidVideoResolver());

            resolvers.put("ok.ru", new OkRuResolver());

            resolvers.put("embedsito.com", new EmbedsitoResolver());
        }

        public List<DownloadInfo> findDownloads(String url) throws VideoExtractorException {
            String host = UrlUtils.getHost(url);
            if (!resolvers.containsKey(host)) {
                return null;
            }

            List<DownloadInfo> list = null;
            try {
                list = resolvers.get(host).collectDownloads(url);
            } catch (IOException e) {
                // An IOException is logged and gives null, so the next SUB entry can still be
                // tried; an VideoExtractorException goes up to the caller.
                ExtractorLog.warn(e, "get download info failed, url : %s", url);
            }
            return list;
        }
    }

    abstract static class SourceResolver {
        List<DownloadInfo> collectDownloads(String url) throws IOException, VideoExtractorException {
            // A fresh list per call: a resolver that returns early still yields an empty list, and
            // one that throws loses any entries added before the failure.
            LinkedList<DownloadInfo> list = new LinkedList<>();
            resolve(url, list);
            return list;
        }

        abstract void resolve(String url, List<DownloadInfo> downloadList) throws IOException, VideoExtractorException;
    }

    class EmbedsitoResolver extends SourceResolver {
        private final Pattern EMBED_PATTERN = Pattern.compile("https?://embedsito\\.com/v/(.*)");

        @SneakyThrows
        @Override
        void resolve(String url, List<DownloadInfo> downloadList) throws IOException, VideoExtractorException {
            // The id is everything after /v/, including any query string.
            Matcher matcher = EMBED_PATTERN.matcher(url);
            if (!matcher.find()) {
                return;
            }
            String id = matcher.group(1);

            String api = "https://embedsito.com/api/source/%s";
            // The API request is sent with null for both header arguments, unlike the site fetches
            // that use buildHeaders.
            String resp = HttpUtil.fetch(
                    String.format(api, id), null, null);
            JSONObject root = new JSONObject(resp);
            JSONArray array = root.getJSONArray("data");
            // Each element of data becomes one download named by its label, typed by type, linking
            // to file, and using a fixed Android Chrome user agent.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject jsonObj = array.getJSONObject(i);
                String name = jsonObj.getString("label");
                downloadList.add(DownloadInfos.create(name, jsonObj.getString("type"),
                        url, jsonObj.getString("file"), 0,
                        "Mozilla/5.0 (Linux; Android 4.2.1; en-us; Nexus 5 Build/JOP40D) AppleWebKit/535.19 " +
                                "(KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19"));
            }
        }
    }

    /**
     * Support rapidvideo as the source, following the links to the other
     * qualities of the same video (marked by {@code &q=...}).
     */
    class RapidVideoResolver extends SourceResolver {
        private final Pattern linkPattern =
                Pattern.compile("<a\\shref=\"(https.*?www\\.rapidvideo\\.com.*?&q=\\w+)");
        private final Pattern queryPattern = Pattern.compile("&q=(\\w+)");

        private String extractQueryId(String url) {
            Matcher matcher = queryPattern.matcher(url);
            if (!matcher.find()) {
                return null;
            }
            return matcher.group(1);
        }

        @Override
        void resolve(String url, List<DownloadInfo> downloadList) throws IOException, VideoExtractorException {
            // The page is fetched and its own source added first. Other qualities are followed
            // only when the URL carries a &q= id.
            String html = parseVideoJs(url, downloadList);
            String id = extractQueryId(url);
            if (id == null)
                return;
            resolveLinks(html, id, downloadList);
        }

        private void resolveLinks(String html, String qid, List<DownloadInfo> downloadList) throws IOException {
            Matcher matcher = linkPattern.matcher(html);
            // Links to the current quality are skipped, so each other quality is fetched once per
            // match. For example, from ...&q=720p, links with &q=480p and &q=720p lead to one
            // extra fetch, for 480p.
            while (matcher.find()) {
                final String link = matcher.group(1);
                if (link.contains("&q=" + qid)) {
                    continue;
                }
                parseVideoJs(link, downloadList);
            }
        }

        private String parseVideoJs(String url, List<DownloadInfo> downloadList) throws IOException {
            String html = fetchPageWithReferer(url, "url");
            // Only the first source under the videojs element is used, named "MP4 " plus its title
            // attribute. The HTML is returned even when no source exists, so resolveLinks can
            // still scan it.
            Elements elements = Jsoup.parse(html).select("#videojs > source");
            if (elements.isEmpty()) {
                return html;
            }
            Node resource = elements.get(0);
            String resourceLink = resource.absUrl("src");
            String quality = resource.attr("title");
            String suffix = UrlExtensionUtil.getExtension(resourceLink);
            downloadList.add(DownloadInfos.create("MP4 " + quality, suffix, url, resourceLink, 0));
            return html;
        }
    }

    class OkRuResolver extends SourceResolver {

        @Override
        void resolve(String url, List<DownloadInfo> downloadList) throws IOException, VideoExtractorException {
            final String userAgent = "Mozilla/5.0 (Linux; Android 4.2.1; en-us; Nexus 5 Build/JOP40D) " +
                    "AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19";
            // The embed URL itself serves as referer, paired with the fixed Android user agent
            // that is also stored on each download.
            final List<Header> headers = HttpUtil.createHeaders(url, userAgent);
            final String response = HttpUtil.fetch(url, headers);
            try {
                String optionStr = JsoupUtils.selectAttr(Jsoup.parse(response),
                        "div[data-module=OKVideo]", "data-options");
                // A page without the OKVideo container adds nothing and is not treated as an
                // error.
                if (optionStr == null) {
                    return;
                }
                // The decoded data-options JSON holds flashvars, whose metadata field is itself a
                // JSON string. Its metadataEmbedded field carries XML with Representation
                // elements.
                JSONObject options = new JSONObject(DataDecoder.decode(optionStr));
                JSONObject flashvars = options.getJSONObject("flashvars");
                JSONObject metaData = new JSONObject(flashvars.getString("metadata"));
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(metaData.getString("metadataEmbedded")));
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // keep external entities and DTDs out of the embedded metadata
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                } catch (ParserConfigurationException ignored) {
                    // the platform parser does not support these features
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                final org.w3c.dom.Document doc = builder.parse(is);
                final NodeList representationNodes = doc.getElementsByTagName("Representation");
                // Each Representation with a BaseURL child becomes one download labelled by its
                // height, so height="720" gives "720 P". The first BaseURL's text is the link, and
                // representations without one are skipped.
                for (int i = 0; i < representationNodes.getLength(); i++) {
                    Element element = (Element) representationNodes.item(i);
                    String height = element.getAttribute("height");
                    String quality = height + " P";
                    NodeList baseUrlNode = element.getElementsByTagName("BaseURL");
                    if (baseUrlNode.getLength() == 0)
                        continue;
                    downloadList.add(DownloadInfos.create(quality, quality, url,
                            baseUrlNode.item(0).getTextContent(), 0L, userAgent));
                }
            } catch (Exception ex) {
                // Any failure in parsing, including one from the XML parser, is reported as an
                // VideoExtractorException with only the message of its cause.
                throw new VideoExtractorException("animeflv source of ok.ru url: " + url
                        + " cause: " + ex);
            }
        }
    }

    /**
     * Extractor for video urls of s3.animeflv.com:
     * (1) s3.animeflv.com/embed_hyperion.php?stream=x&url=y
     * (2) s3.animeflv.com/embed.php?type=animeflv&id=md5
     * (3) s3.animeflv.com/efire.php?v=id
     * (4) s3.animeflv.com/direct.php?id=baseurl64
     */
    class S3Resolver extends SourceResolver {
        // check_url may be quoted with double or single quotes
        private final Pattern[] checkUrlPatterns = {
                Pattern.compile("var\\s+check_url\\s+=\\s+\"(.*?)\";"),
                Pattern.compile("var\\s+check_url\\s+=\\s+'(.*?)';")
        };

        /**
         * The page is fetched with the site referer. The double-quoted form is tried before the
         * single-quoted one, and the lazy group stops at the first closing quote and semicolon:
         * var check_url = "x.php?id=1"; gives x.php?id=1.
         */
        private String extractCheckUrl(String url) throws IOException, VideoExtractorException {
            String html = fetchPage(url);

            Matcher checkUrlMatcher = null;
            boolean found = false;
            for (Pattern checkUrlPattern : checkUrlPatterns) {
                checkUrlMatcher = checkUrlPattern.matcher(html);
                if (checkUrlMatcher.find()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new VideoExtractorException("extracted failed, the s3.animeflv.com " +
                        "source page maybe had been changed;" + html);
            }
            return checkUrlMatcher.group(1);
        }

        @Override
        void resolve(String url, List<DownloadInfo> downloadList) throws IOException, VideoExtractorException {
            // https://s3.animeflv.com/direct.php?id=baseurl64
            if (url.contains("direct.php")) {
                // Takes everything after the first '=' of what UrlUtils.getPath returns. With no
                // '=', indexOf gives -1 and the whole path is used.
                String path = UrlUtils.getPath(url);
                String baseUrl64 = path.substring(path.indexOf("=") + 1);
                downloadList.add(DownloadInfos.create(" MP4", "mp4", url, baseUrl64, 0));
                return;
            }

            // Every URL except direct.php needs this fetch, including unsupported ones, which fail
            // only after it.
            final String checkUrl = extractCheckUrl(url);

            if (url.contains("embed.php")) {
                // embed.php and embed_hyperion.php treat check_url as a path on the s3 host, while
                // efire.php passes it on unchanged as the download page.
                resolveEmbed("http://s3.animeflv.com/" + checkUrl, downloadList);
            } else if (url.contains("embed_hyperion.php")) {
                resolveHyperion("http://s3.animeflv.com/" + checkUrl, downloadList);
            } else if (url.contains("efire.php")) {
                resolveDownloadLink(url, checkUrl, downloadList);
            } else {
                throw new VideoExtractorException("s3 animeflv url not support(only support https://s3.animeflv.com/embed_hyperion.php? or " +
                        "https://s3.animeflv.com/embed.php?) : " + url);
            }
        }

        /**
         * resolve url like
         * https://s3.animeflv.com/embed.php?type=animeflv&id=xxx
         */
        void resolveEmbed(String url, List<DownloadInfo> downloadList) throws IOException,
                VideoExtractorException {
            String response = fetchPage(url);
            JSONObject object = null;
            try {
                object = new JSONObject(response);
                // A single download is built from the response's file field, with no page URL.
                downloadList.add(DownloadInfos.create("MP4", "mp4", null, object.getString("file"), 0));
            } catch (JSONException e) {
                // A body that is not JSON becomes an extractor exception. Valid JSON without file
                // goes to getErrorMessage, which throws when error is also absent and otherwise
                // adds nothing.
                if (object == null) {
                    throw new VideoExtractorException("json parsed failed", e);
                }
                getErrorMessage(object, response);
            }
        }

        /**
         * resolve url like
         * https://s3.animeflv.com/embed_hyperion.php?stream=xxx&url=xxx
         */
        @SneakyThrows
        void resolveHyperion(String url, List<DownloadInfo> downloadList) throws IOException,
                VideoExtractorException {
            String response = fetchPage(url);
            // Created outside the try, so a non-JSON response ends the call with the parser's
            // exception rather than through getErrorMessage.
            JSONObject object = new JSONObject(response);
            try {
                JSONArray array = object.getJSONArray("streams");
                for (int i = 0; i < array.length(); i++) {
                    String fakeUri = array.getJSONObject(i).getString("file");
                    String fakeUriLabel = array.getJSONObject(i).getString("label");
                    // Each stream's file is followed through HttpUtil.resolveRedirect, and the
                    // entry is labelled by that stream's label.
                    String source = HttpUtil.resolveRedirect(fakeUri);
                    // skip entries whose url could not be resolved
                    if (!source.equals(fakeUri)) {
                        downloadList.add(DownloadInfos.create(fakeUriLabel, "mp4", url, source, 0));
                    }
                }
                // The direct field is always added last as "Default". If it is missing, the
                // streams added before stay in the list and the error path runs.
                downloadList.add(DownloadInfos.create("Default", "mp4", url,
                        object.getString("direct"), 0));
            } catch (JSONException e) {
                getErrorMessage(object, response);
            }
        }

        private String getErrorMessage(JSONObject object, String response)
                throws VideoExtractorException {
            try {
                // Returns the API's error text when present. A response with neither the expected
                // fields nor error ends in an exception that includes the raw response.
                return object.getString("error");
            } catch (JSONException e) {
                throw new VideoExtractorException("s3.animeflv.com url api parse json failed. " +
                        "response json is  : " + response, e);
            }
        }

        /**
         * Get the download link from the "Download" button
         */
        void resolveDownloadLink(String pageUri, String downloadUrl, List<DownloadInfo> downloadList)
                throws IOException, VideoExtractorException {
            // check_url values pointing at the googleusercontent host are scraped as text. Others
            // are fetched as an HTML page whose download link is read.
            if (!downloadUrl.isEmpty() && downloadUrl.contains("images-blogger-opensocial.googleusercontent.com")) {
                resolveGoogleSource(pageUri, downloadUrl, downloadList);
            } else {
                // efire url
                String response = fetchPageWithReferer(downloadUrl,
                        "http://s3.animeflv.com");

                // The page is parsed with downloadUrl as base, so a relative href under the
                // download_link div resolves against it.
                String efireLink = JsoupUtils.selectAttr(
                        (org.jsoup.nodes.Element) Jsoup.parse(response, downloadUrl),
                        "div.download_link > a", "href");

                downloadList.add(DownloadInfos.create("MP4", "mp4", downloadUrl, efireLink, 0));

            }
        }

        /**
         * hack from google video source
         */
        void resolveGoogleSource(String pageUri, String googleUrl, List<DownloadInfo> downloadList)
                throws IOException {
            String response = fetchPage(googleUrl);
            // e.g. https://downloadNNNN.mediafire.com/<key>/<file>.mp4
            String replacement = "https://download";
            String downloadLinkHead = "http://download";
            response = response.replace(replacement, downloadLinkHead);
            String afterMarker = response.split(downloadLinkHead)[1];
            String linkRest = afterMarker.split("\"")[0].split("'")[0];

            String source = "https://download" + linkRest;

            // An empty remainder means no link followed the marker, and it is reported as an
            // unchecked exception naming the Google URL.
            if (linkRest.isEmpty()) {
                throw new RuntimeException("try to parse url from googlesourcecontent failed:" + googleUrl);
            }
            downloadList.add(DownloadInfos.create("MP4", "mp4", pageUri, source, 0));
        }
    }
}
