/*
 * Extracts video details from the site's pages. extract pulls a video id from the page URL with
 * URL_PATTERN and rewrites it to a videoembed URL. parseVideoInfo fetches that page with a fixed
 * mobile user agent, decodes the OKVideo block's data-options with DataDecoder, and reads the
 * nested metadata JSON for title, duration and poster. parseFormats turns the metadataEmbedded XML
 * inside that metadata into one Format per Representation element.
 */
package com.pelnevel.premium.plugin.sites;

import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.Format;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.models.VideoInfo;
import com.pelnevel.premium.plugin.sites.inject.SiteInjectCode;

import app.video.extractor.VideoExtractorException;
import app.extractor.util.codec.DataDecoder;

import app.extractor.util.HttpUtil;
import app.extractor.util.JsoupUtils;
import app.extractor.util.StringUtils;

import org.jsoup.Jsoup;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * extract video from ok.ru
 * protocol: https
 */
public class OkRuSite extends AbstractSite {

    private final static Pattern URL_PATTERN = Pattern.compile("https?://(?:[^/]*\\.)?ok\\.ru/(?:video/(.*)|dk\\?.*st\\.mvId=(\\d+).*)$");

    private static final String USER_AGENT_ANDROID =
        "Mozilla/5.0 (Linux; Android 4.2.1; en-us; Nexus 5 Build/JOP40D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19";

    public OkRuSite() {
        super(
            SiteInjectCode.OKRU,
            new String[] {"(?:.*\\.)?ok\\.ru"},
            new String[] {"/video/\\d+", "/dk?.*st\\.mvId=\\d+.*"});
    }

    private VideoInfo parseVideoInfo(String videoUrl)
        throws IOException, JSONException, VideoExtractorException, ParserConfigurationException,
        SAXException {
        VideoInfo videoInfo = new VideoInfo();
        String data = HttpUtil.fetch(videoUrl, HttpUtil.createHeaders(videoUrl, USER_AGENT_ANDROID));
        // The player options live in the data-options attribute of the div whose data-module is
        // OKVideo.
        String options = JsoupUtils.selectAttr(Jsoup.parse(data), "div[data-module=OKVideo]", "data-options");
        String decoded = DataDecoder.decode(options);
        JSONObject object = new JSONObject(decoded);
        // metadata is itself a JSON string inside flashvars, so it needs a second parse.
        JSONObject metaJsonObject =
            new JSONObject(object.getJSONObject("flashvars").getString("metadata"));
        // get video formats;
        List<Format> formats = parseFormats(videoUrl, metaJsonObject);
        videoInfo.setFormats(formats);
        JSONObject movieJsonObject = metaJsonObject.getJSONObject("movie");
        videoInfo.setTitle(movieJsonObject.getString("title"));
        videoInfo.setDurationInSecond(movieJsonObject.getInt("duration"));
        String poster = movieJsonObject.getString("poster");
        String[] values = poster.split("&");
        for (String value : values) {
            if (value.startsWith("url=")) {
                videoInfo.setThumbnailUrl(URLDecoder.decode(value, "UTF-8").substring(4));
                break;
            }
        }
        return videoInfo;
    }

    @Override
    public ExtractResult extract(PageContext pageContext, PartialResultListener listener)
        throws Exception {
        ExtractResult result = new ExtractResult();
        Matcher matcher = URL_PATTERN.matcher(pageContext.getUrl());
        // find() is used, so the pattern may match anywhere in the URL; no match throws
        // VideoExtractorException.
        if (matcher.find()) {
            // change to videoembed
            String url = "https://ok.ru/videoembed/" + (matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            VideoInfo videoInfo = parseVideoInfo(url);
            result.setVideoInfo(videoInfo);
        } else {
            throw new VideoExtractorException("url matcher failed.");
        }
        return result;
    }

    /**
     * Each Representation becomes a format labelled with its height plus " P", e.g. 720 gives "720
     * P". A mimeType of "video/mp4" yields ext "mp4", a value without exactly one slash is kept
     * whole, and an empty one defaults to "mp4". The embed URL, label, ext and fixed agent go to
     * Format.createFull with size 0.
     */
    private List<Format> parseFormats(String videoUrl, JSONObject jsonObject)
        throws ParserConfigurationException, IOException, SAXException, JSONException {
        InputSource inputSource = new InputSource();
        inputSource.setCharacterStream(new StringReader(jsonObject.getString("metadataEmbedded")));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations where the parser supports it.
        try {
            // When the parser does not support the feature, the exception is ignored and parsing
            // continues with its defaults.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(inputSource);
        List<Format> formatList = new LinkedList<>();
        NodeList nodeList = document.getElementsByTagName("Representation");
        for (int index = 0; index < nodeList.getLength(); index++) {
            Element element = (Element) nodeList.item(index);
            String label = element.getAttribute("height") + " P";
            String ext = element.getAttribute("mimeType");
            if (StringUtils.isNotEmpty(ext)) {
                String[] parts = ext.trim().split("/");
                if (parts.length == 2) {
                    ext = parts[1];
                }
            } else {
                ext = "mp4";
            }
            NodeList baseUrlNodes = element.getElementsByTagName("BaseURL");
            // Representations without a BaseURL child are skipped, and only the first BaseURL is
            // used.
            if (baseUrlNodes.getLength() != 0) {
                String downloadUrl = baseUrlNodes.item(0).getTextContent();
                Format format =
                    Format.createFull(downloadUrl, videoUrl, label, ext, USER_AGENT_ANDROID, label, 0L);
                formatList.add(format);
            }
        }
        return formatList;
    }

}
