package com.pelnevel.lite.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.PromiseImpl;
import com.pelnevel.core.R;
import com.pelnevel.lite.MainActivity;
import com.pelnevel.lite.MainApplication;
import com.pelnevel.lite.ScoreGuideOverlayActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import testsupport.OfflineWeb;

/** STUI (file sizes, window, state, overlay), DevHelper and RNVibration, called as JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class NativeModulesTest {
    private OfflineWeb web;
    private MainActivity activity;
    private CatalystInstance bridge;

    @Before
    public void setUp() {
        web = OfflineWeb.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge of the React context that MainActivity's setup started; calls go through it
        // as they do from JS.
        bridge = MainApplication.getInstance().getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .getCatalystInstance();
    }

    @After
    public void tearDown() {
        web.close();
    }

    private PromiseImpl settled(PromiseImpl promise) throws InterruptedException {
        // Idles the main looper between 25 ms waits, for at most 200 rounds (about 5 s), because
        // settling may need main-thread work.
        for (int i = 0; i < 200 && !promise.await(25); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("promise settled", promise.isSettled());
        return promise;
    }

    private void serveSize(String url, String size) {
        // The body is empty, so the size can only come from the Content-Length header.
        web.serve(url, request -> OfflineWeb.Response.of(200, "video/mp4", "").header("Content-Length", size));
    }

    private List<String> cdnRequests() {
        List<String> methods = new ArrayList<>();
        for (OfflineWeb.Request request : web.requests()) {
            // Only cdn.example requests are counted; other traffic in the app is ignored.
            if (request.url.contains("cdn.example")) {
                methods.add(request.method);
            }
        }
        return methods;
    }

    private static String videoInfo(String... urls) throws Exception {
        JSONArray formats = new JSONArray();
        for (String url : urls) {
            formats.put(new JSONObject().put("downloadUrl", url));
        }
        return new JSONObject().put("title", "clip").put("formats", formats).toString();
    }

    private static long[] sizes(PromiseImpl promise) throws Exception {
        JSONArray formats = new JSONObject((String) promise.getValue()).getJSONArray("formats");
        long[] sizes = new long[formats.length()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = formats.getJSONObject(i).getLong("size");
        }
        return sizes;
    }

    @Test
    public void requestVideoSizeFillsEachFormatSize() throws Exception {
        serveSize("https://cdn.example/a.mp4", "1234");
        serveSize("https://cdn.example/b.mp4", "5678");
        PromiseImpl promise = settled(bridge.invoke("STUI", "requestVideoSize",
                videoInfo("https://cdn.example/a.mp4", "https://cdn.example/b.mp4")));
        assertArrayEquals(new long[]{1234, 5678}, sizes(promise));
        // Each size is asked with one HEAD request, not a download.
        assertEquals(Arrays.asList("HEAD", "HEAD"), cdnRequests());
    }

    @Test
    public void requestVideoSizeSkipsUrlThatAnswersError() throws Exception {
        web.serve("https://cdn.example/gone.mp4", request -> OfflineWeb.Response.of(403, "text/plain", "no"));
        serveSize("https://cdn.example/b.mp4", "5678");
        PromiseImpl promise = settled(bridge.invoke("STUI", "requestVideoSize",
                videoInfo("https://cdn.example/gone.mp4", "https://cdn.example/b.mp4")));
        // The 403 leaves that format at 0, and the next URL is still asked.
        assertArrayEquals(new long[]{0, 5678}, sizes(promise));
    }

    @Test
    public void cancelUrlSizeRequestSettlesAtOnce() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The handler holds the first request for up to 10 s, until release opens.
        web.serve("https://cdn.example/slow.mp4", request -> {
            release.await(10, TimeUnit.SECONDS);
            return OfflineWeb.Response.of(200, "video/mp4", "").header("Content-Length", "1");
        });
        serveSize("https://cdn.example/b.mp4", "5678");
        PromiseImpl promise = bridge.invoke("STUI", "requestVideoSize",
                videoInfo("https://cdn.example/slow.mp4", "https://cdn.example/b.mp4"));
        // Cancels only once the slow request has reached the server, so the cancel hits a request
        // in flight.
        for (int i = 0; i < 200 && cdnRequests().isEmpty(); i++) {
            Thread.sleep(25);
        }
        bridge.invoke("STUI", "cancelUrlSizeRequest");
        // The promise must settle within 1 s while the server is still holding the request.
        assertTrue(promise.await(1000));
        release.countDown();
        // Gives a late answer time to arrive. The sizes must still be 0 and 0 afterwards.
        Thread.sleep(500);
        assertArrayEquals(new long[]{0, 0}, sizes(promise));
        assertEquals("the URL after the cancelled one is not asked", 1, cdnRequests().size());
    }

    @Test
    public void videoInfoWithoutDownloadUrlIsRejectedAndNothingQueued() throws Exception {
        // Formats without a downloadUrl are refused with IllegalArgumentException.
        PromiseImpl rejected = settled(bridge.invoke("STUI", "requestVideoSize", videoInfo()));
        assertTrue(rejected.getError() instanceof IllegalArgumentException);
        serveSize("https://cdn.example/b.mp4", "5678");
        settled(bridge.invoke("STUI", "requestVideoSize", videoInfo("https://cdn.example/b.mp4")));
        // A later request must not settle the refused promise again. A settle count of 1 shows
        // nothing from the refused call was left queued.
        assertEquals(1, rejected.getSettleCount());
    }

    @Test
    public void fullScreenOnAndOff() throws Exception {
        View decor = activity.getWindow().getDecorView();
        bridge.invoke("STUI", "onFullScreen");
        shadowOf(Looper.getMainLooper()).idle();
        // Masked: only these three flags are checked, and other bits may stay set.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        bridge.invoke("STUI", "offFullScreen");
        shadowOf(Looper.getMainLooper()).idle();
        // Unmasked: after off, the whole value must be exactly these three layout flags.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, decor.getSystemUiVisibility());
    }

    @Test
    public void savedStorageReachesJsWithOnPageReady() throws Exception {
        bridge.invoke("STUI", "saveStorage", "true", "isnight");
        shadowOf(Looper.getMainLooper()).idle();
        bridge.invoke("STUI", "onPageReady");
        // The last JS call must be the event that onPageReady emits.
        CatalystInstance.JSCall event = bridge.getJSCalls().get(bridge.getJSCalls().size() - 1);
        assertEquals("RCTDeviceEventEmitter.emit", event.module + "." + event.method);
        assertEquals("updateInitialProps", event.args[0]);
        // initialProps arrives as a JSON string, and its data field is another JSON string.
        JSONObject props = new JSONObject(new JSONObject(event.args[1].toString()).getString("initialProps"));
        assertEquals("true", new JSONObject(props.getString("data")).getString("isnight"));
    }

    @Test
    public void showGPOverlayShowsTextsOnceThenOpensMainScreen() throws Exception {
        MainApplication app = MainApplication.getInstance();
        bridge.invoke("STUI", "showGPOverlay", "Enjoying it?", "Rate");
        // Runs whatever the call scheduled within the next second, including the overlay start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ScoreGuideOverlayActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<ScoreGuideOverlayActivity> shown = Robolectric.buildActivity(ScoreGuideOverlayActivity.class,
                intent).setup().pause().stop().start().resume().recreate();
        ScoreGuideOverlayActivity overlay = shown.get();
        assertFalse("back from background and rotated, it stays", overlay.isFinishing());
        assertEquals("Enjoying it?", ((TextView) overlay.findViewById(R.id.tv_text)).getText().toString());
        TextView ok = overlay.findViewById(R.id.tv_ok);
        assertEquals("Rate", ok.getText().toString());
        ok.performClick();
        assertTrue(overlay.isFinishing());

        // A second launch with the same intent finishes at once and opens MainActivity, so the
        // overlay shows only once.
        ScoreGuideOverlayActivity second = Robolectric.buildActivity(ScoreGuideOverlayActivity.class, intent).setup().get();
        assertTrue(second.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void devHelperReloadAsksDevSupportToReload() throws Exception {
        bridge.invoke("DevHelper", "reload");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MainApplication.getInstance().getReactNativeHost().getReactInstanceManager()
                .getDevSupportManager().getReloadRequests());
    }

    @Test
    public void vibrationModuleVibratesPatternsAndCancels() throws Exception {
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        bridge.invoke("RNVibration", "vibrate", 300);
        assertEquals(300, vibrator.getMilliseconds());
        // Repeat 1 is an index into the pattern, so vibration repeats from the 100 ms element.
        bridge.invoke("RNVibration", "vibrateByPattern", Arrays.asList(0, 100, 50, 200), 1);
        assertArrayEquals(new long[]{0, 100, 50, 200}, vibrator.getPattern());
        assertEquals(1, vibrator.getRepeat());
        bridge.invoke("RNVibration", "cancel");
        assertTrue(vibrator.isCancelled());
    }
}
