package app.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.extractor.util.UrlUtils;
import app.video.extractor.DeletedVideoException;
import app.video.extractor.VideoExtractorException;
import app.video.extractor.VideoExtractorManager;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.DownloadPartInfo;
import com.alvatix.video.videoextractor.model.VideoInfo;
import com.pelnevel.premium.plugin.common.HttpException;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.Format;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.sites.BundleSite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.OfflineWeb;

/**
 * Each bundled extractor on a page served at its site's URL, run through VideoExtractorManager as BundleSite
 * registers it.
 */
@RunWith(RobolectricTestRunner.class)
public class BundledExtractorsTest {
    private OfflineWeb web;

    @Before
    public void setUp() {
        web = OfflineWeb.start();
        // Built only for its side effect: constructing BundleSite registers the bundled extractors
        // with VideoExtractorManager, which most tests below call directly.
        new BundleSite();
    }

    @After
    public void tearDown() {
        // Each test starts its own server, so pages served in one test never answer requests in
        // the next.
        web.close();
    }

    private void page(String url, String html) {
        // The UTF-8 charset lets non-ASCII text, such as "Opción" and the bullet in the Instagram
        // title, decode as written.
        web.serve(url, "text/html; charset=utf-8", html);
    }

    private static VideoInfo extract(String url) throws Exception {
        // An empty options map, so each URL goes through the manager's own normalizing and
        // extractor lookup.
        return VideoExtractorManager.getInstance().extract(url, new HashMap<String, Object>());
    }

    /**
     * A null field would print as "null", so an empty segment such as "G||12" means an empty
     * string. Duration is in whole seconds, and it is 0 when the page gives none.
     */
    private static String meta(VideoInfo v) {
        return v.getTitle() + "|" + v.getThumbnail() + "|" + v.getDuration();
    }

    /** alias|ext|url|headers|size of each download. */
    private static List<String> downloads(VideoInfo v) {
        List<String> out = new ArrayList<>();
        for (DownloadInfo di : v.getDownloadInfoList()) {
            // Only the first part and its first URL are compared. The headers pass through a
            // TreeMap so their order is fixed, with Referer before User-Agent.
            DownloadPartInfo p = di.getPartList().get(0);
            out.add(di.getFormatAlias() + "|" + di.getFormatExt() + "|" + p.getUrlList().get(0) + "|"
                    + new TreeMap<>(p.getHeaders()) + "|" + p.getSize());
        }
        return out;
    }

    /**
     * Gives the method and named header of the first request whose URL contains urlPart. The
     * header reads "null" when it was not sent, and the result is null when no request matched.
     */
    private String header(String urlPart, String name) {
        for (OfflineWeb.Request r : web.requests()) {
            if (r.url.contains(urlPart)) {
                return r.method + " " + r.headers.get(name);
            }
        }
        return null;
    }

    @Test
    public void beegThroughBundleSite() throws Exception {
        // The page names cpl script 9.js, which gives version 2 and salt "u". The video API path
        // then carries that version 2.
        page("http://beeg.com/123", "<script src=\"//beeg.com/static/cpl/9.js\"></script>");
        web.serve("http://beeg.com/static/cpl/9.js", "text/javascript", "var beeg_version=2;beeg_salt=\"u\";");
        // "240p" is null and yields no format, so only the 480p one remains. Its protocol-relative
        // URL gets the http scheme.
        web.serve("http://beeg.com/api/v6/2/video/123", "application/json", "{\"title\":\"Clip\",\"duration\":\"61\","
                + "\"240p\":null,\"480p\":\"//v.beeg.com/480/key=mnopq0%2Cend=9/v.mp4\"}");
        PageContext context = new PageContext();
        context.setUrl("http://beeg.com/123");
        // Goes through BundleSite with a PageContext rather than through the manager.
        ExtractResult result = new BundleSite().extract(context, null);
        com.pelnevel.premium.plugin.models.VideoInfo info = result.getVideoInfo();
        // The thumbnail is built from the video id 123; the API response holds none.
        assertEquals("Clip|http://img.beeg.com/320x180/123.jpg|61",
                info.getTitle() + "|" + info.getThumbnailUrl() + "|" + info.getDurationInSecond());
        assertEquals(1, info.getFormats().size());
        Format f = info.getFormats().get(0);
        // the key is unscrambled with the cpl salt; a '$' it yields is kept as is
        assertEquals("MP4 - 480P|mp4|http://v.beeg.com/480/key=de$abc%2Cend=9/v.mp4|{Referer=[http://beeg.com/123]}",
                f.getAlias() + "|" + f.getExt() + "|" + f.getDownloadUrl() + "|" + f.getHeaders());
        // The result expires about 300 s after extraction, and the 10 s margin covers the test's
        // own run time.
        long left = result.getExpiration() - System.currentTimeMillis();
        assertTrue(left > 290_000 && left <= 300_000);
    }

    @Test
    public void metaTube() throws Exception {
        String url = "https://www.metatube.com/en/videos/5/clip";
        page(url, "<meta property=\"og:title\" content=\"MT\"><meta property=\"og:image\" content=\"http://i.mt/t.jpg\">"
                + "<script id=\"playerParamsJSON\">{\"sources\":[\"http://cdn.mt/v.mp4\"]}</script>");
        VideoInfo v = extract(url);
        // With no duration on the page the duration is 0, and the page URL becomes the Referer.
        assertEquals("MT|http://i.mt/t.jpg|0", meta(v));
        assertEquals(Arrays.asList("MP4|mp4|http://cdn.mt/v.mp4|{Referer=" + url + "}|0"), downloads(v));
    }

    @Test
    public void fourSharedMp3() throws Exception {
        String url = "https://www.4shared.com/mp3/abc/song.html";
        page(url, "<span id=\"d1_trackNameLabel\">Song</span><div id=\"d1_smallCoverImg\" data-default-bg=\"http://i.4s/c.jpg\">"
                + "</div><span class=\"jsD1Duration\">215000</span><span class=\"jsD1PreviewUrl\">http://p.4s/s.mp3</span>");
        VideoInfo v = extract(url);
        // The 215000 on the page is in milliseconds: 215 s.
        assertEquals("Song|http://i.4s/c.jpg|215", meta(v));
        assertEquals(Arrays.asList("MP3|mp3|http://p.4s/s.mp3|{Referer=" + url + "}|0"), downloads(v));
    }

    @Test
    public void fourSharedVideo() throws Exception {
        String url = "https://www.4shared.com/video/abc/clip.htm";
        page(url, "<div class=\"fileName\">clip.avi</div><div id=\"html5Player\"><video><source src=\"/v/clip.mp4\"></video></div>");
        VideoInfo v = extract(url);
        // The title drops the ".avi" of the file name, and the relative source resolves against
        // the page host.
        assertEquals("clip", v.getTitle());
        assertEquals(Arrays.asList("MP4|mp4|https://www.4shared.com/v/clip.mp4|{Referer=" + url + "}|0"), downloads(v));
    }

    @Test
    public void animeyt() throws Exception {
        String url = "https://www.animeyt.tv/ver/x-1";
        page(url, "<meta property=\"og:title\" content=\"AY\"><meta property=\"og:image\" content=\"http://i.ay/i.jpg\">"
                + "<a class=\"ver-anime__mirror\" href=\"javascript:dr.mirrorPlay(2);\">Fembed</a>"
                + "<script>if (mirror == 2) { dr.mirrorPlayer(\"https://player.example/e/1\"); }</script>");
        VideoInfo v = extract(url);
        assertEquals("AY|http://i.ay/i.jpg|0", meta(v));
        // The mirror link's number 2 picks the script branch with mirror == 2, and the link text
        // names the download.
        assertEquals(Arrays.asList("Opci\u00f3n Fembed MP4|mp4|https://player.example/e/1|{Referer=" + url + "}|0"),
                downloads(v));
    }

    @Test
    public void vimeo() throws Exception {
        String url = "https://vimeo.com/76979871";
        page(url, "<div class=\"player js-player\" data-config-url=\"https://player.vimeo.com/video/76979871/config\"></div>");
        web.serve("https://player.vimeo.com/video/76979871/config", "application/json", "{\"video\":{\"title\":\"V\","
                + "\"duration\":30,\"thumbs\":{\"base\":\"https://i.vimeocdn.com/t\"}},\"request\":{\"files\":{\"progressive\":["
                + "{\"url\":\"https://v.vm/720.mp4\",\"quality\":\"720p\"},{\"url\":\"https://v.vm/360.mp4\",\"quality\":\"360p\"}]}}}");
        VideoInfo v = extract(url);
        // The thumbnail is the config's base plus "_320.jpg".
        assertEquals("V|https://i.vimeocdn.com/t_320.jpg|30", meta(v));
        // The config lists 720p first, but the downloads come out with 360p first.
        assertEquals(Arrays.asList("360P - MP4|mp4|https://v.vm/360.mp4|{Referer=" + url + "}|0",
                "720P - MP4|mp4|https://v.vm/720.mp4|{Referer=" + url + "}|0"), downloads(v));
        // Expires is 900.
        assertEquals(900, v.getExpires());
    }

    @Test
    public void instagram() throws Exception {
        // VideoExtractorManager's URL normalizing drops the trailing slash
        String url = "https://www.instagram.com/p/ABC";
        page(url, "<meta property=\"og:title\" content=\"Clip \u2022 Instagram\">"
                + "<meta property=\"og:image\" content=\"https://cdn.ig/i.jpg\"><meta property=\"og:video\" content=\"https://cdn.ig/v.mp4\">");
        VideoInfo v = extract(url + "/");
        // The title is the og:title without " • Instagram", joined by "_" to the shortcode ABC.
        assertEquals("Clip_ABC|https://cdn.ig/i.jpg|0", meta(v));
        assertEquals(Arrays.asList("MP4|mp4|https://cdn.ig/v.mp4|{Referer=" + url + "}|0"), downloads(v));
    }

    @Test
    public void igMe() throws Exception {
        String url = "https://ig.me/xyz";
        page(url, "<script>window.__additionalDataLoaded('x',{\"graphql\":{\"shortcode_media\":{"
                + "\"video_url\":\"https://cdn.ig/w.mp4\",\"title\":\"G\",\"video_duration\":12.4}}});</script>");
        VideoInfo v = extract(url);
        // Only the graphql data passed to __additionalDataLoaded is on the page. The 12.4 s
        // duration is cut to 12, and the thumbnail is an empty string.
        assertEquals("G||12", meta(v));
        assertEquals(Arrays.asList("MP4|mp4|https://cdn.ig/w.mp4|{Referer=" + url + "}|0"), downloads(v));
    }

    @Test
    public void palcoMp3OnItsDesktopHost() throws Exception {
        String url = "https://www.palcomp3.com/artista/cancao";
        page(url, "<img class=\"art-foto\" src=\"/img/a.jpg\"><script>_palcoq.push([{\"x\":1},{\"musicas\":["
                + "{\"dns\":\"outra\",\"nome\":\"O\",\"mp3\":\"http://m.pc/o.mp3\"},"
                + "{\"dns\":\"cancao\",\"nome\":\"Cancao\",\"mp3\":\"http://m.pc/c.mp3\"}]}]);</script>");
        VideoInfo v = extract(url);
        // The song whose dns matches the last path segment "cancao" is chosen, not the first one
        // listed. The relative cover image resolves against the page.
        assertEquals("Cancao|https://www.palcomp3.com/img/a.jpg|0", meta(v));
        assertEquals(Arrays.asList("MP3|mp3|http://m.pc/c.mp3|{Referer=" + url + "}|0"), downloads(v));
        // The meta key joins "PalcoMp3_" to the chosen song's dns.
        assertEquals("PalcoMp3_cancao", v.getMetaKey());
    }

    @Test
    public void pornHub() throws Exception {
        String url = "https://www.pornhub.com/view_video.php?viewkey=ph1";
        page(url, "<h1 class=\"floatLeft\">PH</h1><div id=\"videoPlayerPlaceholder\"><div class=\"duration\">1:05</div></div>"
                + "<img class=\"mainImage\" src=\"http://i.ph/p.jpg\"><script>var flashvars_1 = {\"mediaDefinitions\":["
                + "{\"videoUrl\":\"http://v.ph/a.m3u8\",\"quality\":\"720\"},{\"videoUrl\":\"//v.ph/480.mp4\",\"quality\":\"480\"}]};</script>");
        VideoInfo v = extract(url);
        // "1:05" reads as 65 s. The m3u8 definition gives no download, and "//v.ph/480.mp4" gets
        // the http scheme.
        assertEquals("PH|http://i.ph/p.jpg|65", meta(v));
        assertEquals(Arrays.asList("480 P|mp4|http://v.ph/480.mp4|{Referer=" + url + "}|0"), downloads(v));
    }

    @Test
    public void twitterPhotoDownloadsTheImageWithTheTweetAsReferer() throws Exception {
        String url = "https://mobile.twitter.com/u/status/78/photo/1";
        page(url, "<input id=\"init-data\" value='{\"state\":{\"tweet\":{\"inlineMedia\":{\"mediaDetails\":{\"photos\":["
                + "{\"permalinkUrl\":\"" + url + "\",\"imageUrl\":\"https://pbs.tw/p.jpg\"}]}}}}}'>");
        VideoInfo v = extract(url);
        // The title is the user and the status id, "u_78". The photo taken is the one whose
        // permalinkUrl is the page URL.
        assertEquals("u_78", v.getTitle());
        assertEquals(Arrays.asList("JPG|jpg|https://pbs.tw/p.jpg|{Referer=" + url + "}|0"), downloads(v));
    }

    @Test
    public void twitterApi() throws Exception {
        String url = "https://mobile.twitter.com/u/status/77";
        page(url, "<p>no init data</p>");
        web.serve("https://api.twitter.com/1.1/guest/activate.json", "application/json", "{\"guest_token\":\"g1\"}");
        web.serve("https://api.twitter.com/1.1/statuses/show.json", "application/json", "{\"extended_entities\":{\"media\":["
                + "{\"media_url\":\"https://pbs.tw/m.jpg\",\"type\":\"video\",\"video_info\":{\"duration_millis\":9000,\"variants\":["
                + "{\"content_type\":\"video/mp4\",\"url\":\"https://video.tw/vid/1280x720/a.mp4\"},"
                + "{\"content_type\":\"application/x-mpegURL\",\"url\":\"https://video.tw/pl.m3u8\"}]}}]}}");
        VideoInfo v = extract(url);
        // Without init-data on the page, the guest-token API is used. duration_millis 9000 gives 9
        // s. Only the video/mp4 variant becomes a download, and the "1280x720" in its path names
        // it 720P.
        assertEquals("u_77|https://pbs.tw/m.jpg|9", meta(v));
        assertEquals(Arrays.asList("720P|mp4|https://video.tw/vid/1280x720/a.mp4|{Referer=" + url + "}|0"), downloads(v));
        // The activate POST is sent without a guest token; the show GET then carries the token g1
        // that activate returned.
        assertEquals("POST null", header("guest/activate", "x-guest-token"));
        assertEquals("GET g1", header("statuses/show", "x-guest-token"));
        // a card's HLS master playlist gives one download per variant
        String show = "https://api.twitter.com/1.1/statuses/show.json";
        String card = "{\"card\":{\"binding_values\":{\"player_hls_url\":{\"string_value\":\"https://video.tw/%s.m3u8\"}}}}";
        web.serve("https://video.tw/pl.m3u8", "application/x-mpegURL", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,FRAME-RATE=29.970\nv720.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\"\naudio.m3u8\n");
        web.serve("https://video.tw/bad.m3u8", "application/x-mpegURL", "#EXTM3U\n#EXT-X-STREAM-INF:RESOLUTION=640x360\nv.m3u8\n");
        page("https://mobile.twitter.com/u/status/80", "<p>no init data</p>");
        // Serving the same show URL again gives status 80 the card in place of the media response.
        web.serve(show, "application/json", String.format(card, "pl"));
        v = extract("https://mobile.twitter.com/u/status/80");
        // The variant URLs resolve against the playlist URL. The stream with RESOLUTION is named
        // by its height, and the audio-only one only by "TS". Neither carries headers.
        assertEquals(Arrays.asList("720P|ts|https://video.tw/v720.m3u8|{}|0", "TS|ts|https://video.tw/audio.m3u8|{}|0"),
                downloads(v));
        // a variant line without its bandwidth gives no variants
        page("https://mobile.twitter.com/u/status/81", "<p>no init data</p>");
        web.serve(show, "application/json", String.format(card, "bad"));
        assertTrue(extract("https://mobile.twitter.com/u/status/81").getDownloadInfoList().isEmpty());
    }

    @Test
    public void redTube() throws Exception {
        String url = "https://www.redtube.com/123";
        // The slashes in the JSON are escaped, and "features" follows mainRoll; the errorPaths
        // test shows that a mainRoll without it ends in code 6.
        page(url, "<meta property=\"og:title\" content=\"RT\"><script>var p = {mainRoll:{\"poster\":\"https:\\/\\/i.rt\\/p.jpg\","
                + "\"duration\":\"33\",\"mediaDefinition\":[{\"videoUrl\":\"https:\\/\\/v.rt\\/720.mp4\"},"
                + "{\"videoUrl\":\"https:\\/\\/v.rt\\/480.mp4\",\"quality\":\"480\"}]}, features: {}};</script>");
        VideoInfo v = extract(url);
        assertEquals("RT|https://i.rt/p.jpg|33", meta(v));
        // The alias is the quality, or "MP4" when there is none, then two spaces and "MP4". So the
        // first entry is "MP4  MP4" and the second is "480  MP4".
        assertEquals(Arrays.asList("MP4  MP4|mp4|https://v.rt/720.mp4|{Referer=" + url + "}|0",
                "480  MP4|mp4|https://v.rt/480.mp4|{Referer=" + url + "}|0"), downloads(v));
    }

    @Test
    public void animeflvKeepsSourcesWithAKnownSize() throws Exception {
        String url = "https://animeflv.net/ver/x-1";
        page(url, "<meta property=\"og:title\" content=\"AF\"><meta property=\"og:image\" content=\"/i.jpg\">"
                + "<script>var videos = {\"SUB\":[{\"code\":\"x\"},{\"code\":\"https://embedsito.com/v/abc\"}]};</script>");
        web.serve("https://embedsito.com/api/source/abc", "application/json", "{\"data\":["
                + "{\"label\":\"720p\",\"type\":\"mp4\",\"file\":\"https://fvs.io/v720\"},"
                + "{\"label\":\"360p\",\"type\":\"mp4\",\"file\":\"https://fvs.io/v360\"}]}");
        // Only v720 is served, so only its size is known: 7 bytes, from "1234567". v360 is left
        // out.
        web.serve("https://fvs.io/v720", "video/mp4", "1234567");
        VideoInfo v = extract(url);
        // The og:image "/i.jpg" resolves against animeflv.net.
        assertEquals("AF|https://animeflv.net/i.jpg|0", meta(v));
        List<String> d = downloads(v);
        assertEquals(1, d.size());
        assertTrue(d.get(0), d.get(0).startsWith("720p|mp4|https://fvs.io/v720|{Referer=https://embedsito.com/v/abc, "
                + "User-Agent=Mozilla/5.0 (Linux; Android 4.2.1;") && d.get(0).endsWith("|7"));
        // The size comes from a HEAD request sent without a cookie.
        assertEquals("HEAD null", header("fvs.io/v720", "cookie"));
    }

    @Test
    public void filmywapHandsOverToJoyMovies() throws Exception {
        page("https://www.filmywap.com/abc/film-x.html", "<div id=\"main\"><div class=\"rows\"><div class=\"listed\">"
                + "<a href=\"http://joymovies.com/movie/film-x-full-hd-download\">d</a></div></div></div>");
        // Served with a trailing slash, which the handed-over link has gained by the time it is
        // fetched and used as the Referer. The title comes from the filmywap file name film-x.
        String joy = "http://joymovies.com/movie/film-x-full-hd-download/";
        page(joy, "<meta property=\"og:image\" content=\"http://i.jm/f.jpg\"><div class=\"download_btn\">"
                + "<a href=\"http://files.jm/film.mp4\">d</a></div><div class=\"mvic-info\"></div>");
        VideoInfo v = extract("https://www.filmywap.com/abc/film-x.html");
        assertEquals("film-x|http://i.jm/f.jpg|0", meta(v));
        assertEquals(Arrays.asList("MP4|mp4|http://files.jm/film.mp4|{Referer=" + joy + "}|0"), downloads(v));
    }

    @Test
    public void joyMoviesFollowsBlogspotLinks() throws Exception {
        String url = "http://joymovies.com/episode/show-full-hd-download/2";
        page(url, "<meta property=\"og:image\" content=\"http://i.jm/e.jpg\"><div class=\"download_btn\">"
                + "<a href=\"https://1.bp.blogspot.com/x\">d</a></div><div class=\"mvic-info\"><p>Duration: <strong> 45</strong></p></div>"
                + "<div class=\"ml-item\"><a href=\"/episode/show/1\" title=\"E1\"></a></div>"
                + "<div class=\"ml-item\"><a href=\"/episode/show/2\" title=\"E2\"></a></div>");
        // The blogspot link answers 302. The download is the redirect target, sized 10 bytes from
        // "0123456789".
        web.serve("https://1.bp.blogspot.com/x",
                r -> OfflineWeb.Response.of(302, "text/plain", "").header("Location", "https://lh3.gv.com/v"));
        web.serve("https://lh3.gv.com/v", "video/mp4", "0123456789");
        VideoInfo v = extract(url);
        // "Duration: 45" is in minutes: 45 × 60 = 2700 s. The title joins the show from the path,
        // the title E2 of the ml-item that links episode 2, and the episode number.
        assertEquals("show - E2 - 2|http://i.jm/e.jpg|2700", meta(v));
        assertEquals(Arrays.asList("720P|mp4|https://lh3.gv.com/v|{Referer=" + url + "}|10"), downloads(v));
    }

    @Test
    public void xnxx() throws Exception {
        String url = "https://www.xnxx.com/video-abc/title";
        page(url, "<meta property=\"og:title\" content=\"XN\"><div id=\"video-content-metadata\"><span class=\"clock\"></span>"
                + "<span class=\"value\">10min</span></div><script>var html5player = new HTML5Player('p');\n"
                + "html5player.setVideoUrlLow('http://v.xn/low.mp4');\nhtml5player.setVideoUrlHigh('http://v.xn/high.mp4');\n"
                + "html5player.setThumbUrl('http://i.xn/t.jpg');</script>");
        VideoInfo v = extract(url);
        // "10min" gives 600 s. The low-quality download comes before the high one, as in the
        // script.
        assertEquals("XN|http://i.xn/t.jpg|600", meta(v));
        assertEquals(Arrays.asList("MP4 Low Quality|mp4|http://v.xn/low.mp4|{Referer=" + url + "}|0",
                "MP4 High Quality|mp4|http://v.xn/high.mp4|{Referer=" + url + "}|0"), downloads(v));
    }

    @Test
    public void xvideos2FallsBackToXvideos() throws Exception {
        String url = "https://www.xvideos.com/video123/t";
        page(url, "<div id=\"main\"><h2>XV <span class=\"duration\">- 5 min</span></h2></div><script>var html5player = 1;\n"
                + "html5player.setVideoUrlHigh('http://v.xv/h.mp4');html5player.setThumbUrl('/t.jpg');</script>");
        // Only the xvideos.com page is served, so the xvideos2 URL is fetched on xvideos.com. That
        // host is also the Referer and resolves "/t.jpg". "- 5 min" gives 300 s.
        VideoInfo v = extract("https://www.xvideos2.com/video123/t");
        assertEquals("XV|https://www.xvideos.com/t.jpg|300", meta(v));
        assertEquals(Arrays.asList("MP4 High Quality|mp4|http://v.xv/h.mp4|{Referer=" + url + "}|0"), downloads(v));
    }

    @Test
    public void cima4uReadsTheOkRuManifest() throws Exception {
        String url = "http://live.cima4u.tv/Episode/x.html";
        page(url, "<div class=\"movieSection\"><div class=\"breadCrumbs\"><div id=\"mpbreadcrumbs\"><a>EP</a></div></div>"
                + "<div class=\"container\"><div class=\"poster\"><img data-src=\"http://i.c4/c.jpg\"></div></div></div>"
                + "<div class=\"watchSectionServers\"><div class=\"container\"><div><a data-link=\"77\">OK</a></div></div></div>");
        // The server link's data-link 77 is fetched as server.php?id=77, which is also the Referer
        // of the download.
        page("http://live.cima4u.tv/structure/server.php", "<iframe src=\"//ok.ru/videoembed/1\"></iframe>");
        String xml = "<MPD><Representation height=\"720\" mimeType=\"video/mp4\"><BaseURL>http://vd.ok/1.mp4</BaseURL>"
                + "</Representation></MPD>";
        // The metadata is a JSON string inside flashvars that holds the MPD XML, so the XML is
        // encoded twice.
        String options = new JSONObject().put("flashvars", new JSONObject().put("metadata",
                new JSONObject().put("metadataEmbedded", xml).toString())).toString();
        // '&' is escaped before '"' so that the &quot; entities are not escaped a second time; the
        // attribute then decodes back to the JSON as written.
        page("http://ok.ru/videoembed/1", "<div data-module=\"OKVideo\" data-options=\""
                + options.replace("&", "&amp;").replace("\"", "&quot;") + "\"></div>");
        web.serve("http://vd.ok/1.mp4", "video/mp4", "12345");
        VideoInfo v = extract(url);
        assertEquals("EP|http://i.c4/c.jpg|0", meta(v));
        // The Representation height 720 names "720 P", and the size is 5 bytes, from "12345". The
        // protocol-relative iframe took the page's http scheme.
        assertEquals(Arrays.asList("720 P|mp4|http://vd.ok/1.mp4|{Referer=http://live.cima4u.tv/structure/server.php?id=77}|5"),
                downloads(v));
    }

    @Test
    public void musicalLy2() throws Exception {
        String url = "https://www.musical.ly/v/abc.html";
        page(url, "<meta property=\"og:image\" content=\"http://i.ml/m.jpg\"><script>window.__INIT_PROPS__ = {\"/v/:id\":"
                + "{\"videoData\":{\"itemInfos\":{\"video\":{\"urls\":[\"//v16.muscdn.com/v.mp4\"]}}},\"shareMeta\":{\"desc\":\"Dance\"}}}</script>");
        // The protocol-relative video URL is fetched over https.
        web.serve("https://v16.muscdn.com/v.mp4", "video/mp4", "abcdefgh");
        VideoInfo v = extract(url);
        assertEquals("Dance|http://i.ml/m.jpg|0", meta(v));
        // The download uses m.tiktok.com as Referer and is sized 8 bytes, from "abcdefgh".
        assertEquals(Arrays.asList("MP4|mp4|https://v16.muscdn.com/v.mp4|{Referer=https://m.tiktok.com/}|8"), downloads(v));
        // The page itself is fetched with a mobile user agent.
        assertTrue(header("abc.html", "user-agent").contains("Nexus 5"));
        assertEquals("GET https://m.tiktok.com/", header("muscdn", "referer"));
    }

    @Test
    public void musicalLy() throws Exception {
        // No page is served; everything comes from the list API by id 42.
        web.serve("http://api.videolist.example/video/simple/list", "application/json", "[{\"id\":42,\"sourceKey\":"
                + "\"instagram-abc\",\"title\":\"ML\",\"cover\":{\"large\":\"http://i.ml/c.jpg\"},\"duration\":7,\"url\":\"http://post/1\"}]");
        VideoInfo v = extract("http://musical.ly/tiktok/video?id=42");
        assertEquals("ML|http://i.ml/c.jpg|7", meta(v));
        // The sourceKey "instagram-abc" gives the meta key, "instagram" plus the id, and the
        // "ins-abc" path of the 720p URL.
        assertEquals("instagram42", v.getMetaKey());
        assertEquals("720p|mp4|http://cdn.videolist.example/ins-abc/wm-wz-720p.mp4|{Referer=http://post/1}|0", downloads(v).get(0));
        // There are three downloads, and only the first is compared.
        assertEquals(3, v.getDownloadInfoList().size());
    }

    @Test
    public void normalizingAUrlWithoutPathKeepsItsQueryOnce() {
        // A query with no path before it is kept once, with no slash inserted.
        assertEquals("https://ig.me?next=/p/x", UrlUtils.normalizeUrl("https://ig.me?next=/p/x"));
    }

    @Test
    public void errorPaths() throws Exception {
        // a deleted video, through BundleSite, which passes the extractor's exception on
        page("https://www.xnxx.com/video-del/x", "<meta name=\"description\" content=\"This video has been deleted\">");
        PageContext context = new PageContext();
        context.setUrl("https://www.xnxx.com/video-del/x");
        assertThrows(DeletedVideoException.class, () -> new BundleSite().extract(context, null));
        // a removed video is code 12; a mainRoll script without features ends in the generic code 6
        page("https://www.redtube.com/1", "<div class=\"removed-video-info\"></div>");
        assertEquals(12, assertThrows(VideoExtractorException.class, () -> extract("https://www.redtube.com/1")).getErrorCode());
        page("https://www.redtube.com/2", "<script>var p = {mainRoll:{}};</script>");
        assertEquals(6, assertThrows(VideoExtractorException.class, () -> extract("https://www.redtube.com/2")).getErrorCode());
        // pages without the expected data
        page("https://www.metatube.com/en/videos/6/x", "<p>nothing</p>");
        assertEquals("cannot find script",
                assertThrows(VideoExtractorException.class, () -> extract("https://www.metatube.com/en/videos/6/x")).getMessage());
        page("https://vimeo.com/1", "<p>no player</p>");
        // A page without a player gives null rather than an exception.
        assertNull(extract("https://vimeo.com/1"));
        // an HTTP error status, and a URL no extractor takes
        assertEquals(404, assertThrows(HttpException.class,
                () -> extract("https://www.pornhub.com/view_video.php?viewkey=gone")).getStatusCode());
        assertEquals("extractor not found",
                assertThrows(VideoExtractorException.class, () -> extract("https://example.org/x")).getMessage());
    }
}
