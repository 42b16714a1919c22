package app.extract.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.context.AppContext;
import app.video.extractor.VideoExtractorException;

import com.pelnevel.premium.plugin.common.AvailabilityChecker;
import com.pelnevel.premium.plugin.common.ExtractException;
import com.pelnevel.premium.plugin.interfaces.Extractor;
import com.pelnevel.premium.plugin.interfaces.MuxSelector;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.Format;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.models.VideoInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.AvailabilityServer;
import testsupport.OfflineWeb;

/** The extraction pipeline as UIModule reaches it: ExtractorRegistry.getInstance().getExtractor(). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExtractPipelineTest {
    private static final String YOUTUBE = "https://www.youtube.com/watch?v=dQw4w9WgXcQ";
    private OfflineWeb web;
    private Extractor extractor;
    private Application app;

    @Before
    public void setUp() throws Exception {
        web = OfflineWeb.start();
        app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        resetGate();
        extractor = ExtractorRegistry.getInstance().getExtractor();
    }

    @After
    public void tearDown() throws Exception {
        resetGate();
        web.close();
    }

    private static void resetGate() throws Exception {
        Field instance = AvailabilityChecker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static String attr(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void serveOkRu(String id) throws Exception {
        JSONObject metadata = new JSONObject()
                .put("movie", new JSONObject().put("title", "Clip " + id).put("duration", 61)
                        .put("poster", "a=1&url=https%3A%2F%2Fi.mycdn.me%2Fp.jpg&b=2"))
                .put("metadataEmbedded", "<MPD><Representation height=\"720\" mimeType=\"video/mp4\">"
                        + "<BaseURL>https://vd.mycdn.me/" + id + ".mp4</BaseURL></Representation></MPD>");
        String options = new JSONObject().put("flashvars", new JSONObject().put("metadata", metadata.toString()))
                .toString();
        web.serve("https://ok.ru/videoembed/" + id, "text/html",
                "<html><body><div data-module=\"OKVideo\" data-options=\"" + attr(options) + "\"></div></body></html>");
    }

    private ExtractResult extract(String url) throws Exception {
        PageContext context = new PageContext();
        context.setUrl(url);
        context.setFrom("browser");
        return extractor.extract(context, partial -> { });
    }

    private long fetches(String path) {
        return web.requests().stream().filter(r -> r.url.contains(path)).count();
    }

    @Test
    public void extractThenServeFromCache() throws Exception {
        serveOkRu("4242");
        ExtractResult first = extract("https://m.ok.ru/video/4242");
        VideoInfo info = first.getVideoInfo();
        assertEquals("Clip 4242", info.getTitle());
        assertEquals(61, info.getDurationInSecond());
        assertEquals("https://i.mycdn.me/p.jpg", info.getThumbnailUrl());
        assertEquals("https://vd.mycdn.me/4242.mp4", info.getFormats().get(0).getDownloadUrl());
        assertEquals("720 P", info.getFormats().get(0).getTag());
        assertEquals(VideoInfo.ExtractFrom.NETWORK, info.getExtractFrom());
        assertTrue(new JSONObject(first.toJSON().toString()).getJSONObject("videoInfo").has("formats"));

        ExtractResult second = extract("https://m.ok.ru/video/4242");
        assertEquals(VideoInfo.ExtractFrom.CACHE, second.getVideoInfo().getExtractFrom());
        assertEquals("Clip 4242", second.getVideoInfo().getTitle());
        assertEquals(1, fetches("ok.ru/videoembed/4242"));
    }

    @Test
    public void testUrl() {
        assertTrue(extractor.test("https://m.ok.ru/video/77"));
        assertFalse(extractor.test("https://m.ok.ru/profile/77"));
        assertFalse(extractor.test("https://nothing.example/video/77"));
    }

    @Test
    public void injectJs() throws Exception {
        JSONObject js = extractor.getInjectionCode("https://ok.ru/video/77");
        assertEquals("sites/okru.js", js.getString("file"));
        assertEquals("okru", js.getString("name"));
        assertFalse(js.getString("source").isEmpty());
        assertNull(extractor.getInjectionCode("https://www.dailymotion.com/video/x7"));
    }

    private static Format format(String tag, String mime) {
        Format format = new Format();
        format.setTag(tag);
        format.setMime(mime);
        format.setDownloadUrl("https://r.googlevideo.com/" + tag);
        return format;
    }

    @Test
    public void muxSelectionForYoutubeVideoOnly() {
        MuxSelector mux = ExtractorRegistry.getInstance().getMuxSelector();
        Format video = format("_youtube_hd_1080p", "video/mp4");
        List<Format> audios = Arrays.asList(format("140", "audio/m4a"), format("141", "audio/m4a"),
                format("_youtube_mp3_128k", "audio/mp3"));
        assertEquals("141", mux.getMuxAudioFormat(video, audios).getTag());
        assertTrue(mux.isFormatNeedMux(video));
        assertFalse(mux.isFormatNeedMux(format("22", "video/mp4")));
    }

    /** testUrl once the availability server answered for the device's network country. */
    private boolean youtubeAfterGate(String country) throws Exception {
        resetGate();
        SharedPreferences prefs = app.getSharedPreferences("com.alvatix.premium", 0);
        prefs.edit().clear().commit();
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso(country);
        assertTrue(extractor.test(YOUTUBE)); // no answer yet: open
        long end = System.currentTimeMillis() + 10000;
        // the answer is stored once it is known
        while (prefs.getInt("key.youtube_download_enable_status", 0) == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return extractor.test(YOUTUBE);
    }

    @Test
    public void regionGate() throws Exception {
        try (AvailabilityServer server = AvailabilityServer.start(0, Arrays.asList("DE", "NL"), 600)) {
            web.forward("service.example", server.getPort());
            assertTrue(youtubeAfterGate("fr"));
            // the open answer is kept for its max-age
            long until = app.getSharedPreferences("com.alvatix.premium", 0)
                    .getLong("key.availability_cache_time_estimated", 0);
            assertTrue(until > System.currentTimeMillis() + 590000);
            assertFalse(youtubeAfterGate("de"));
            List<String> asked = new ArrayList<>();
            web.requests().forEach(r -> asked.add(r.url));
            assertEquals(Arrays.asList("http://service.example/availability?networkCountryIso=FR",
                    "http://service.example/availability?networkCountryIso=DE"), asked);
        }
    }

    @Test
    public void errors() throws Exception {
        try {
            extract("https://nothing.example/video/1");
            fail();
        } catch (ExtractException e) {
            assertEquals(1, e.getErrorCode());
        }
        try {
            extract("https://m.ok.ru/profile/1");
            fail();
        } catch (ExtractFailure e) {
            assertTrue(e.getCause() instanceof VideoExtractorException);
        }
        // a site that yields no result
        try {
            extract("https://www.indianmoviepro.com/film.html");
            fail();
        } catch (ExtractException e) {
            assertTrue(e.getMessage().contains("Result should not be null"));
        }
    }
}
