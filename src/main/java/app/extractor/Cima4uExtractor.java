/*
 * Extracts a video from a page on its host using its title, poster and server list. It then
 * follows the server labelled ok through two HTML fetches, reaching the data-options of an OKVideo
 * div. DataDecoder turns those options into JSON, and its flashvars metadata carries an embedded
 * XML manifest. Each Representation with a BaseURL becomes one download entry, labelled by height,
 * typed by its mime subtype and sized by a separate request. A missing title or ok server raises
 * VideoExtractorException.
 */
package app.extractor;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;

import app.video.extractor.VideoExtractorException;
import app.extractor.util.DownloadInfos;
import app.extractor.util.HttpUtil;
import app.extractor.util.JsoupUtils;
import app.extractor.util.StringUtils;
import app.extractor.util.codec.DataDecoder;
import app.http.Header;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Cima4uExtractor extends BaseExtractor {
    private static final String[] paths = new String[]{"/Episode/.*?\\.html", "/Video/.*?\\.html"};

    public Cima4uExtractor() {
        super("live.cima4u.tv", paths);
    }

    /**
     * SneakyThrows lets checked exceptions from the JSON and fetch calls pass out undeclared.
     */
    @lombok.SneakyThrows
    private List<DownloadInfo> fetchDownloads(String url, String referer) throws IOException, VideoExtractorException {
        List<DownloadInfo> downloads = new LinkedList<>();
        // Read inside out. The server page is fetched with the page as referer and its first
        // iframe src is taken. That src is fetched with the server URL as referer, and
        // data-options is read from the OKVideo div. Both requests send the same mobile user
        // agent.
        String dataOptions = JsoupUtils.selectAttr(Jsoup.parse(HttpUtil.fetch(JsoupUtils.selectAttr((org.jsoup.nodes.Element) Jsoup.parse(HttpUtil.fetch(url,
                HttpUtil.createHeaders(referer,
                "Mozilla/5.0 (Linux; Android 4.2.1; en-us; Nexus 5 Build/JOP40D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19"),
                null), url), "iframe", "src"),
                HttpUtil.createHeaders(url,
                "Mozilla/5.0 (Linux; Android 4.2.1; en-us; Nexus 5 Build/JOP40D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19"))),
                "div[data-module=OKVideo]", "data-options");
        JSONObject jsonExtOptions = new JSONObject(DataDecoder.decode(dataOptions));
        // The metadata value is itself a JSON string, so it is parsed again to reach
        // metadataEmbedded.
        JSONObject obj = new JSONObject(jsonExtOptions.getJSONObject("flashvars").getString("metadata"));
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(obj.getString("metadataEmbedded")));
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // reject DOCTYPE declarations so the remote XML cannot pull in external entities
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // the platform parser does not know this feature
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            org.w3c.dom.Document doc = db.parse(is);
            NodeList nodeList = doc.getElementsByTagName("Representation");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                // A height of 720 becomes the label 720 P; a missing attribute is an empty string,
                // leaving just " P".
                String heightAttr = element.getAttribute("height");
                heightAttr += " P";
                String type = element.getAttribute("mimeType");
                // video/mp4 becomes mp4; a value without exactly one slash stays as is, and a
                // blank one defaults to mp4.
                if (StringUtils.isNotBlank(type)) {
                    String[] strings = type.trim().split("/");
                    if (strings.length == 2) {
                        type = strings[1];
                    }
                } else {
                    type = "mp4";
                }
                // Only the first BaseURL is used; Representations without one are skipped.
                if (element.getElementsByTagName("BaseURL").getLength() != 0) {
                    String videoUrl = element.getElementsByTagName("BaseURL").item(0).getTextContent();
                    System.out.println(videoUrl);
                    // The entry stores the server URL as referer, while the size probe sends the
                    // page as referer.
                    DownloadInfo di = DownloadInfos.create(heightAttr, type, url, videoUrl, this.fetchContentLength(videoUrl, referer));
                    downloads.add(di);
                }
            }

            return downloads;
        } catch (ParserConfigurationException e) {
            throw new VideoExtractorException("parse xml error", e);
        } catch (SAXException e) {
            throw new VideoExtractorException("parse sax error", e);
        }
    }

    @Override
    VideoInfo extractVideoInfo(Document doc, Map<String, Object> extras) throws VideoExtractorException, IOException {
        VideoInfo info = new VideoInfo();
        String title = JsoupUtils.selectText(doc, "div.movieSection > div.breadCrumbs > div#mpbreadcrumbs > a");
        // The title is the breadcrumb link text; an empty one fails before any server is fetched.
        if (!StringUtils.isNotEmpty(title)) {
            throw new VideoExtractorException("could not find title");
        } else {
            info.setTitle(title);
            String thumbnail = JsoupUtils.selectAttr((org.jsoup.nodes.Element) doc, "div.movieSection > div.container > div.poster > img", "src");
            String lazyThumbnail = JsoupUtils.selectAttr((org.jsoup.nodes.Element) doc, "div.movieSection > div.container > div.poster > img", "data-src");
            // src wins over data-src; with neither, the thumbnail stays unset.
            if (StringUtils.isNotEmpty(thumbnail) || StringUtils.isNotEmpty(lazyThumbnail)) {
                if (StringUtils.isNotEmpty(thumbnail)) {
                    info.setThumbnail(thumbnail);
                } else {
                    info.setThumbnail(lazyThumbnail);
                }
            }

            this.fillSources(doc, info);
            return info;
        }
    }

    private VideoInfo fillSources(Document doc, VideoInfo info) throws VideoExtractorException, IOException {
        Map<String, String> servers = this.findServers(doc);
        // Only the server whose link text is ok is followed; any other list fails.
        if (!servers.isEmpty() && servers.containsKey("ok")) {
            info.setDownloadInfoList(this.fetchDownloads(servers.get("ok"), doc.baseUri()));
            return info;
        } else {
            throw new VideoExtractorException("not found the source site");
        }
    }

    private Map<String, String> findServers(Document doc) {
        Map<String, String> servers = new HashMap<>();
        Elements embeds = doc.select("div.watchSectionServers > div.container > div a");

        for (org.jsoup.nodes.Element embed : embeds) {
            // Keys are trimmed, lower-cased link texts, so a later link with the same text
            // replaces an earlier one.
            servers.put(embed.text().trim().toLowerCase(Locale.ENGLISH), "http://live.cima4u.tv/structure/server.php?id=" + embed.attr("data-link"));
        }

        return servers;
    }

    /**
     * A failed probe yields size 0 instead of failing the extraction.
     */
    private long fetchContentLength(String url, String referer) {
        List<Header> headers = HttpUtil.createHeaders(referer,
                "Mozilla/5.0 (Linux; Android 4.2.1; en-us; Nexus 5 Build/JOP40D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");
        try {
            return HttpUtil.contentLength(url, true, headers);
        } catch (IOException e) {
            return 0L;
        }
    }
}
