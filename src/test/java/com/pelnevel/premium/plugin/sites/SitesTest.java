package com.pelnevel.premium.plugin.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.extract.core.ExtractorRegistry;
import app.video.extractor.VideoExtractorException;

import com.pelnevel.premium.plugin.common.ExtractException;
import com.pelnevel.premium.plugin.common.ExtractionException;
import com.pelnevel.premium.plugin.interfaces.Extractor;
import com.pelnevel.premium.plugin.models.ExtractError;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.Format;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.models.VideoInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.OfflineWeb;

/** The plugin sites, reached as UIModule reaches them: through ExtractorRegistry. */
@RunWith(RobolectricTestRunner.class)
public class SitesTest {
    /**
     * %s is the key name, so a test chooses which metadata key the config carries. ":videoId" is
     * filled in with the id from the page URL.
     */
    private static final String DM_CONFIG = "<script>window.__PLAYER_CONFIG__ = {\"context\":{\"%s\":"
            + "\"https://www.dailymotion.com/player/metadata/video/:videoId?app=1\"}};</script>";
    private final Extractor extractor = ExtractorRegistry.getInstance().getExtractor();
    private OfflineWeb web;

    @Before
    public void setUp() {
        web = OfflineWeb.start();
    }

    @After
    public void tearDown() {
        web.close();
    }

    private ExtractResult extract(String url) throws Exception {
        PageContext context = new PageContext();
        context.setUrl(url);
        // Progress reports are ignored.
        return extractor.extract(context, r -> { });
    }

    /** Runs an extraction that must fail and returns the site's own exception from the cause chain. */
    private <T extends Throwable> T failure(String url, Class<T> type) {
        try {
            extract(url);
        } catch (Throwable t) {
            // Walks the whole cause chain, because the registry may wrap the site's exception.
            for (Throwable c = t; c != null; c = c.getCause()) {
                if (type.isInstance(c)) {
                    return type.cast(c);
                }
            }
            throw new AssertionError("no " + type.getSimpleName() + " in chain", t);
        }
        // Reached only when the extraction returned normally.
        throw new AssertionError("extraction did not fail: " + url);
    }

    private static String esc(String s) {
        // Escapes for a double-quoted HTML attribute. "&" goes first so the entities added after
        // it are not escaped twice.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static List<String> each(VideoInfo info, String what) {
        List<String> out = new ArrayList<>();
        for (Format f : info.getFormats()) {
            // Any other value of what gives the download URL.
            out.add("alias".equals(what) ? f.getAlias() : "tag".equals(what) ? f.getTag()
                    : "ext".equals(what) ? f.getExt() : f.getDownloadUrl());
        }
        return out;
    }

    private static String header(Format f, String name) {
        return f.getHeaders().get(name).get(0);
    }

    private List<String> requested() {
        List<String> urls = new ArrayList<>();
        for (OfflineWeb.Request r : web.requests()) {
            urls.add(r.url);
        }
        return urls;
    }

    @Test
    public void facebookStoryGivesProgressiveAndDashFormats() throws Exception {
        // In the Java string, \\/ is a JSON-escaped slash and &amp; is an XML escape. The
        // extractor must turn both back into plain URL characters.
        String store = "{\"videoID\":\"11\",\"src\":\"https:\\/\\/video.example\\/v.mp4\",\"dashManifest\":\"<MPD>"
                + "<Representation mimeType=\\\"video/mp4\\\" FBQualityLabel=\\\"720p\\\">"
                + "<BaseURL>https://video.example/720.mp4?a=1&amp;b=2</BaseURL></Representation>"
                + "<Representation mimeType=\\\"audio/mp4\\\"><BaseURL>https://video.example/a.mp4</BaseURL>"
                + "</Representation></MPD>\"}";
        web.serve("https://m.facebook.com/permalink.php", "text/html",
                "<div data-store=\"" + esc(store) + "\"></div>");

        VideoInfo info = extract("https://www.facebook.com/story.php?story_fbid=11&id=22").getVideoInfo();

        // A www story.php link is fetched as m.facebook.com/permalink.php with the same query.
        String fetched = "https://m.facebook.com/permalink.php?story_fbid=11&id=22";
        assertEquals(fetched, web.requests().get(0).url);
        assertTrue(web.requests().get(0).headers.get("user-agent").contains("Nexus 5"));
        assertEquals("Facebook 11", info.getTitle());
        assertEquals(fetched, info.getSource());
        // The progressive src comes first as MP4. DASH representations follow in manifest order:
        // fb_ plus the quality label, or fb_mp4 when there is no label.
        assertEquals(List.of("MP4", "fb_720p", "fb_mp4"), each(info, "tag"));
        assertEquals(List.of("https://video.example/v.mp4", "https://video.example/720.mp4?a=1&b=2",
                "https://video.example/a.mp4"), each(info, "url"));
        assertEquals("video/mp4", info.getFormats().get(1).getMime());
        // Formats carry the fetched page as Referer.
        assertEquals(fetched, header(info.getFormats().get(2), "Referer"));
    }

    @Test
    public void facebookStoreWithoutManifestGivesItsSrc() throws Exception {
        web.serve("https://www.facebook.com/video.php", "text/html",
                "<div data-store=\"" + esc("{\"videoID\":\"33\",\"src\":\"https:\\/\\/video.example\\/s.mp4\"}") + "\"></div>");

        VideoInfo info = extract("https://www.facebook.com/video.php?v=33").getVideoInfo();

        assertEquals(List.of("https://video.example/s.mp4"), each(info, "url"));
    }

    @Test
    public void facebookPhotoPostGivesEachPhoto() throws Exception {
        String url = "https://www.facebook.com/somepage/photos/a.5/456/";
        web.serve(url, "text/html",
                "<a href=\"/photos/1\" style=\"background: url(&#039;https\\3a //img.example/p1.jpg&#039;)\"></a>\n"
                + "<a href=\"/photos/2\" style=\"background: url(&#039;https:\\/\\/img.example\\/p2.jpg&#039;)\"></a>\n");

        VideoInfo info = extract(url).getVideoInfo();

        assertEquals("Facebook 456", info.getTitle());
        assertEquals(List.of("https://img.example/p1.jpg", "https://img.example/p2.jpg"), each(info, "url"));
        assertEquals(List.of("JPG", "JPG-2"), each(info, "alias"));
        // The first photo has an empty tag and the second is tagged like its alias.
        assertEquals(List.of("", "JPG-2"), each(info, "tag"));
    }

    @Test
    public void dailymotionGivesFormatsFromConfigAndMetadata() throws Exception {
        web.serve("https://www.dailymotion.com/video/x8abc", "text/html",
                String.format(DM_CONFIG, "metadata_template_url"));
        web.serve("https://www.dailymotion.com/player/metadata/video/x8abc", "application/json",
                "{\"mode\":\"vod\",\"duration\":61,\"title\":\"Clip\",\"qualities\":{"
                + "\"720\":[{\"type\":\"video/mp4\",\"url\":\"https://cdn.example/720.mp4\"}],"
                + "\"380\":[{\"type\":\"video/webm\",\"url\":\"https://cdn.example/380.webm\"},"
                + "{\"type\":\"video/mp4\",\"url\":\"https://cdn.example/380.mp4\"}],"
                + "\"auto\":[{\"type\":\"application/x-mpegURL\",\"url\":\"https://cdn.example/a.m3u8\"}]},"
                + "\"posters\":{\"120\":\"https://img.example/120.jpg\",\"360\":\"https://img.example/360.jpg\","
                + "\"720\":\"https://img.example/720.jpg\"}}");

        VideoInfo info = extract("https://www.dailymotion.com/video/x8abc").getVideoInfo();

        assertTrue(web.requests().get(0).headers.get("user-agent").contains("iPhone"));
        // The template's :videoId is filled in and its ?app=1 is kept.
        assertEquals("https://www.dailymotion.com/player/metadata/video/x8abc?app=1", web.requests().get(1).url);
        // auto comes first, then ascending quality. Quality 380 takes mp4 over webm, and 720 gets
        // an HD suffix. Of the posters, the 360 one becomes the thumbnail.
        assertEquals(List.of("auto", "380P", "720P HD"), each(info, "alias"));
        assertEquals(List.of("https://cdn.example/a.m3u8", "https://cdn.example/380.mp4",
                "https://cdn.example/720.mp4"), each(info, "url"));
        assertEquals(List.of("auto", "380", "720"), each(info, "tag"));
        // Formats carry a desktop User-Agent, unlike the iPhone one used to fetch the page.
        assertTrue(header(info.getFormats().get(2), "User-Agent").contains("Macintosh"));
        assertEquals("Clip", info.getTitle());
        assertEquals(61, info.getDurationInSecond());
        assertEquals("https://img.example/360.jpg", info.getThumbnailUrl());
    }

    /** The player config here names only the second metadata key, which the code falls back to. */
    @Test
    public void dailymotionLiveVideoIsRefused() {
        web.serve("https://www.dailymotion.com/video/x8live", "text/html",
                String.format(DM_CONFIG, "metadata_template_url1"));
        web.serve("https://www.dailymotion.com/player/metadata/video/x8live", "application/json",
                "{\"mode\":\"live\"}");

        assertEquals(17, failure("https://www.dailymotion.com/video/x8live", ExtractException.class).getErrorCode());
    }

    @Test
    public void okRuGivesFormatsFromEmbedDataOptions() throws Exception {
        // The metadata is a JSON string inside flashvars, inside a JSON attribute, inside HTML:
        // three levels to unwrap.
        JSONObject meta = new JSONObject()
                .put("movie", new JSONObject().put("title", "Okru clip").put("duration", 95)
                        .put("poster", "https://i.example/get?id=1&url=https%3A%2F%2Fimg.example%2Fp.jpg&fn=x"))
                .put("metadataEmbedded", "<MPD><Representation height=\"720\" mimeType=\"video/mp4\">"
                        + "<BaseURL>https://vd.example/720</BaseURL></Representation>"
                        + "<Representation height=\"360\" mimeType=\"video/webm\">"
                        + "<BaseURL>https://vd.example/360</BaseURL></Representation></MPD>");
        JSONObject options = new JSONObject().put("flashvars", new JSONObject().put("metadata", meta.toString()));
        web.serve("https://ok.ru/videoembed/777", "text/html",
                "<div data-module=\"OKVideo\" data-options=\"" + esc(options.toString()) + "\"></div>");

        VideoInfo info = extract("https://ok.ru/video/777").getVideoInfo();

        String embed = "https://ok.ru/videoembed/777";
        // ok.ru/video/777 is fetched only as its videoembed page; no other request is made.
        assertEquals(List.of(embed), requested());
        assertEquals(List.of("720 P", "360 P"), each(info, "alias"));
        assertEquals(List.of("720 P", "360 P"), each(info, "tag"));
        assertEquals(List.of("mp4", "webm"), each(info, "ext"));
        assertEquals(List.of("https://vd.example/720", "https://vd.example/360"), each(info, "url"));
        assertEquals(embed, header(info.getFormats().get(0), "Referer"));
        assertTrue(header(info.getFormats().get(0), "User-Agent").contains("Android"));
        assertEquals("Okru clip", info.getTitle());
        assertEquals(95, info.getDurationInSecond());
        // The thumbnail is the decoded url parameter of the poster link, not the link itself.
        assertEquals("https://img.example/p.jpg", info.getThumbnailUrl());
    }

    /** A movie-layer URL is turned into the embed URL of its st.mvId; that page has no player options. */
    @Test
    public void okRuPageWithoutDataOptionsFails() {
        web.serve("https://ok.ru/videoembed/888", "text/html", "<div data-module=\"OKVideo\"></div>");

        // The missing options surface as a JSONException somewhere in the cause chain.
        failure("https://m.ok.ru/dk?st.cmd=movieLayer&st.mvId=888", org.json.JSONException.class);
        assertTrue(requested().contains("https://ok.ru/videoembed/888"));
    }

    @Test
    public void tubeTamilHandsEmbeddedDailymotionOn() throws Exception {
        String url = "https://www.tubetamil.com/serials/show/ep-1.html";
        // The iframe src is protocol-relative and must be resolved to https before being handed
        // on.
        web.serve(url, "text/html", "<div id=\"content\"><div class=\"post\"><div class=\"entry\"><p>"
                + "<iframe src=\"//www.dailymotion.com/embed/video/x9tt\"></iframe></p></div></div></div>");
        web.serve("https://www.dailymotion.com/embed/video/x9tt", "text/html",
                String.format(DM_CONFIG, "metadata_template_url"));
        web.serve("https://www.dailymotion.com/player/metadata/video/x9tt", "application/json",
                "{\"mode\":\"vod\",\"duration\":30,\"title\":\"Episode\",\"qualities\":{"
                + "\"480\":[{\"type\":\"video/mp4\",\"url\":\"https://cdn.example/480.mp4\"}]}}");

        ExtractResult result = extract(url);

        assertTrue(web.requests().get(0).headers.get("user-agent").contains("iPhone"));
        assertEquals("Episode", result.getVideoInfo().getTitle());
        assertEquals(List.of("https://cdn.example/480.mp4"), each(result.getVideoInfo(), "url"));
        // The result keeps the original page URL, not the Dailymotion embed it was handed to.
        assertEquals(url, result.getContext().getUrl());
    }

    @Test
    public void tubeTamilPageWithoutIframeFails() {
        web.serve("https://www.tubetamil.com/serials/show/ep-2.html", "text/html", "<div id=\"content\"></div>");

        VideoExtractorException e = failure("https://www.tubetamil.com/serials/show/ep-2.html", VideoExtractorException.class);
        assertTrue(e.getMessage().startsWith("not find iframe element."));
    }

    @Test
    public void scriptSitesDescribeTheirScriptAndRefuseExtraction() throws Exception {
        // All three sites must describe their script; only the first two are also checked for
        // refusal below.
        String[][] sites = {
                {"https://www.tiktok.com/@someone/video/1", "tiktok"},
                {"https://shop.example/page?needAlvatixJsBridge=true", "alvatix"},
                {"https://www.indianmoviepro.com/film.html", "indiamoviepro"}};
        for (String[] site : sites) {
            JSONObject code = extractor.getInjectionCode(site[0]);
            assertNotNull(site[0], code);
            assertEquals("sites/" + site[1] + ".js", code.getString("file"));
            assertEquals(site[1], code.getString("name"));
            assertTrue(code.getString("source").length() > 0);
        }
        // Only the first two entries are checked for NOT_SUPPORTED.
        for (int i = 0; i < 2; i++) {
            assertEquals(ExtractError.NOT_SUPPORTED, failure(sites[i][0], ExtractionException.class).getError());
        }
    }
}
