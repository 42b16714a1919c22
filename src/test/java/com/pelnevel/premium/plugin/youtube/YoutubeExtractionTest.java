package com.pelnevel.premium.plugin.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnevel.premium.plugin.common.ExtractException;
import com.pelnevel.premium.plugin.common.HttpException;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.Format;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.models.VideoInfo;
import com.pelnevel.premium.plugin.sites.Youtube;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.context.AppContext;
import app.extract.core.ExtractorRegistry;
import testsupport.OfflineWeb;

/** The region gate waits on the main looper, which runs on its own thread in this mode. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class YoutubeExtractionTest {
    /**
     * Routes ignore the query, so this one route answers every watch?v= page.
     */
    private static final String WATCH = "https://www.youtube.com/watch";
    // swaps a[0] with a[3], reverses, drops two: ABCDEFGH -> FEACBD, 0123456789 -> 76540213
    private static final String PLAYER_JS = "var Xy={VF:function(a){a.reverse()},\n"
            + "hV:function(a,b){a.splice(0,b)},\nRK:function(a,b){var c=a[0];a[0]=a[b%a.length];a[b%a.length]=c}};\n"
            + "Wy=function(a){a=a.split(\"\");Xy.RK(a,3);Xy.VF(a,79);Xy.hV(a,2);return a.join(\"\")};";
    /**
     * The sts value 17000 must reappear in the get_video_info query checked by the age-gate test.
     */
    private static final String ASSETS = "'assets':{'js':'//www.youtube.com/yts/jsbin/player/base.js'},'sts':17000";

    private OfflineWeb web;

    @Before
    public void setUp() {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        web = OfflineWeb.start();
        web.serve("https://www.youtube.com/yts/jsbin/player/base.js", "text/javascript", PLAYER_JS);
        // Without this route the proxy would answer the availability check with 404.
        web.serve("http://service.example/availability", r -> OfflineWeb.Response.of(204, "text/plain", ""));
    }

    @After
    public void tearDown() {
        web.close();
    }

    /** ' stands for " in page text. */
    private static String q(String text) {
        return text.replace('\'', '"');
    }

    /**
     * Args are joined as fields of the args object, so they must not end with a comma.
     */
    private static String watchPage(String args) {
        return q("<script>ytplayer.config = {'args':{" + args + "}," + ASSETS + "};</script>");
    }

    /**
     * Keyed by tag, so a later format with the same tag replaces an earlier one.
     */
    private static Map<String, String> urls(VideoInfo info) {
        Map<String, String> urls = new HashMap<>();
        for (Format format : info.getFormats()) {
            urls.put(format.getTag(), format.getDownloadUrl());
        }
        return urls;
    }

    /**
     * A null callback means no partial results are collected.
     */
    private static VideoInfo youtube(String id) throws Exception {
        PageContext context = new PageContext();
        context.setUrl("https://youtu.be/" + id);
        return new Youtube().extract(context, null).getVideoInfo();
    }

    /**
     * Returns the innermost ExtractException in the cause chain, stopping at the first cause of
     * another type, such as the HttpException of a 429; fails the test if extraction succeeds.
     */
    private static ExtractException failure(String id) throws Exception {
        try {
            youtube(id);
        } catch (ExtractException e) {
            ExtractException inner = e;
            while (inner.getCause() instanceof ExtractException) {
                inner = (ExtractException) inner.getCause();
            }
            return inner;
        }
        throw new AssertionError("extracted");
    }

    @Test
    public void extractsWatchUrlPartlyThenFully() throws Exception {
        // The empty objects beside the filled entries must not keep the artist from being read.
        String rows = q("{'contents':{'twoColumnWatchNextResults':{'results':{'results':{'contents':[{},{'itemSectionRenderer':"
                + "{'contents':[{'videoDescriptionRenderer':{'metadataRowContainer':{'metadataRowContainerRenderer':{'rows':"
                + "[{'metadataRowRenderer':{'contents':[{'simpleText':'Offline Artist'}]}},{}]}}}}]}}]}}}}}");
        // The dashmpd path ends in the scrambled signature /s/0123456789; the player script turns
        // it into 76540213, the path served below.
        web.serve(WATCH, "text/html", watchPage("'title':'Offline clip','length_seconds':'61',"
                + "'url_encoded_fmt_stream_map':'itag=18&url=https%3A%2F%2Fr1.googlevideo.com%2Fvideoplayback%3Fid%3D18',"
                + "'dashmpd':'https%3A%2F%2Fmanifest.googlevideo.com%2Fapi%2Fmanifest%2Fdash%2Fs%2F0123456789'")
                + q("<div id='watch7-notification-area'><div class='yt-alert-message'> Heads up </div></div>")
                + "<script>yt.setConfig({\"RELATED_PLAYER_ARGS\":{\"watch_next_response\":" + JSONObject.quote(rows) + "}});</script>");
        // Representation 137 is expected under the tag _youtube_hd_1080p, and clen/5000 in its URL
        // as the size asserted below.
        web.serve("https://manifest.googlevideo.com/api/manifest/dash/signature/76540213", "text/xml",
                q("<MPD><Representation id='137'><BaseURL>https://r2.googlevideo.com/videoplayback/id/137/clen/5000/</BaseURL></Representation></MPD>"));
        // a second manifest, read after the first, that adds nothing
        web.serve("https://www.youtube.com/get_video_info", "text/plain",
                "dashmpd=https%3A%2F%2Fmanifest.googlevideo.com%2Fapi%2Fmanifest%2Fdash%2Fid%2Fempty");
        web.serve("https://manifest.googlevideo.com/api/manifest/dash/id/empty", "text/xml", "<MPD></MPD>");
        PageContext context = new PageContext();
        context.setUrl("https://www.youtube.com/watch?v=vidMain0001");
        context.setFrom("test");
        List<ExtractResult> partials = new ArrayList<>();

        VideoInfo info = ExtractorRegistry.getInstance().getExtractor().extract(context, partials::add).getVideoInfo();

        // The first partial result comes before the manifest is read, so it holds only tag 18.
        VideoInfo partial = partials.get(0).getVideoInfo();
        assertTrue(partial.hasMoreData());
        assertEquals("{18=https://r1.googlevideo.com/videoplayback?id=18}", urls(partial).toString());
        assertFalse(info.hasMoreData());
        assertEquals("Offline clip", info.getTitle());
        assertEquals("https://i1.ytimg.com/vi/vidMain0001/mqdefault.jpg", info.getThumbnailUrl());
        assertEquals(61, info.getDurationInSecond());
        assertEquals("Offline Artist", info.getArtist());
        assertEquals("Heads up", info.getAlert());
        Map<String, String> urls = urls(info);
        // Tags 18 and 137 only; the empty second manifest adds nothing.
        assertEquals(2, urls.size());
        assertEquals("https://r1.googlevideo.com/videoplayback?id=18", urls.get("18"));
        assertEquals("https://r2.googlevideo.com/videoplayback/id/137/clen/5000/", urls.get("_youtube_hd_1080p"));
        assertEquals(5000, info.getFormats().stream().mapToLong(Format::getSize).max().getAsLong());
    }

    @Test
    public void deciphersCipheredStreamBesidePlainOne() throws Exception {
        // approxDurationMs 61001 is 61.001 s and is expected to round up to 62.
        String response = q("{'streamingData':{'formats':[{'itag':18,'url':'https://r1.googlevideo.com/videoplayback?id=18',"
                + "'approxDurationMs':'61001'}],'adaptiveFormats':[{'itag':22,"
                + "'signatureCipher':'s=ABCDEFGH&sp=sig&url=https%3A%2F%2Fr1.googlevideo.com%2Fvideoplayback%3Fid%3D22'}]}}");
        web.serve(WATCH, "text/html", watchPage("'player_response':" + JSONObject.quote(response)));

        VideoInfo info = youtube("vidCipher01");

        assertEquals(62, info.getDurationInSecond());
        assertEquals("https://r1.googlevideo.com/videoplayback?id=18", urls(info).get("18"));
        assertEquals("https://r1.googlevideo.com/videoplayback?id=22&sig=FEACBD", urls(info).get("22"));
    }

    @Test
    public void opusAudioRowsNameTheirOwnBitrate() {
        assertEquals("WEBM 50K", YoutubeCodec.getFormatAndRateStrByTag("249"));
        assertEquals(160, YoutubeCodec.getMp3Bitrate("WEBM 160K", 0));
    }

    @Test
    public void ageGatedVideoUsesEmbedPageAndVideoInfo() throws Exception {
        web.serve(WATCH, "text/html", "<div id=\"player-age-gate-content\">");
        web.serve("https://www.youtube.com/embed/vidAgeGate1", "text/html", q("{" + ASSETS + "}"));
        // The map is encoded twice: %253A decodes to %3A inside the map value and to ':' in the
        // url.
        web.serve("https://www.youtube.com/get_video_info", "text/plain", "title=Age+gated&length_seconds=30"
                + "&url_encoded_fmt_stream_map=itag%3D18%26url%3Dhttps%253A%252F%252Fr3.googlevideo.com%252Fage");

        VideoInfo info = youtube("vidAgeGate1");

        assertEquals("Age gated", info.getTitle());
        assertEquals("{18=https://r3.googlevideo.com/age}", urls(info).toString());
        // Routes ignore the query, so the get_video_info parameters are checked on the recorded
        // requests.
        assertTrue(web.requests().stream().anyMatch(r -> r.url.contains("video_id=vidAgeGate1&eurl=https%3A%2F%2Fyoutube.googleapis.com%2Fv%2FvidAgeGate1&sts=17000")));
    }

    @Test
    public void unavailableVideoAndTooManyRequestsEndInTheirCodes() throws Exception {
        web.serve(WATCH, "text/html", watchPage("'reason':'This video is unavailable.'"));
        ExtractException unavailable = failure("vidGone0001");
        // A reason field in args is expected to give code 11, echoed as the message prefix.
        assertEquals(11, unavailable.getErrorCode());
        assertEquals("[11] This video is unavailable.", unavailable.getMessage());

        // Serving WATCH again replaces the earlier route.
        web.serve(WATCH, r -> OfflineWeb.Response.of(429, "text/html", "slow down"));
        ExtractException limited = failure("vidBusy0001");
        assertEquals(4, limited.getErrorCode());
        assertEquals(429, ((HttpException) limited.getCause()).getStatusCode());
    }
}
