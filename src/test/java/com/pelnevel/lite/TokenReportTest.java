package com.pelnevel.lite;

import static com.pelnevel.lite.AppTestSupport.await;
import static com.pelnevel.lite.AppTestSupport.awaitHttpIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.pelnevel.lite.fcm.FcmService;
import com.pelnevel.lite.fcm.TokenReporter;
import com.pelnevel.lite.util.UdidProvider;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.PushTokenServer;
import testsupport.OfflineWeb;

/**
 * Token upload to the push server, with OfflineWeb either forwarding push.app.example to
 * PushTokenServer or answering it itself.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenReportTest {

    private static final String UPSERT = "https://push.app.example/push/token/v1/upsert";

    private OfflineWeb web;
    private PushTokenServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        web = OfflineWeb.start();
        server = PushTokenServer.start();
        app = RuntimeEnvironment.getApplication();
        // The reporter gets a client built now, trusting OfflineWeb's CA, not one an earlier test class built.
        AppTestSupport.clearStatic(MainApplication.class, "okHttpClient");
        // The reporter keeps its client in a private field, so reflection swaps it.
        Field client = TokenReporter.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(TokenReporter.getInstance(), MainApplication.getInstance().getOkHttpClient());
    }

    @After
    public void tearDown() {
        web.close();
        server.close();
    }

    @Test
    public void startTokenAndNewTokenAreReportedToThePushServer() {
        web.forward("push.app.example", server.port());
        String udid = UdidProvider.getUdid(app);
        // Waits until the server holds the token the app saved at start for this device id.
        await(() -> AppPreferences.getFcmToken() != null && storedToken(udid).equals(AppPreferences.getFcmToken()));

        newToken("tok-new");
        await(() -> storedToken(udid).equals("tok-new"));
        JsonObject record = server.device(udid);
        assertEquals("pelnevel-lite", record.get("appId").getAsString());
        assertEquals("AND", record.get("platform").getAsString());
        assertEquals("com.pelnevel.core", record.get("pn").getAsString());
        assertEquals("tok-new", AppPreferences.getFcmToken());
    }

    @Test
    public void reportedTokenIsNotSentAgain() {
        web.forward("push.app.example", server.port());
        await(() -> AppPreferences.getFcmToken() != null);
        awaitHttpIdle();
        assertEquals(1, upserts());

        // Reporting the token already on record, then a connectivity change, must not upload
        // again. The count stays at 1.
        newToken(AppPreferences.getFcmToken());
        connectivityChanged();
        awaitHttpIdle();
        assertEquals(1, upserts());
    }

    @Test
    public void serverErrorIsRetriedOnConnectivityThreeTimesUntilTheNextDay() {
        web.serve(UPSERT, request -> OfflineWeb.Response.of(500, "application/json", "{}"));
        await(() -> AppPreferences.getFcmToken() != null);
        awaitHttpIdle();
        // The first failure is followed by four connectivity changes. Only 4 upserts are expected:
        // the start attempt plus three retries. The fourth change sends nothing that day.
        for (int i = 0; i < 4; i++) {
            connectivityChanged();
            awaitHttpIdle();
        }
        assertEquals(4, upserts());

        web.forward("push.app.example", server.port());
        // One millisecond before local midnight falls on yesterday, so the daily retry limit no
        // longer applies and the next change uploads.
        long lastMomentOfYesterday = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1;
        AppPreferences.getPrefs().edit().putLong("KEY_FCM_LAST_TIME_OF_REPORT_TOKEN", lastMomentOfYesterday).commit();
        connectivityChanged();
        await(() -> storedToken(UdidProvider.getUdid(app)).equals(AppPreferences.getFcmToken()));
    }

    @Test
    public void deviceIdIsStableAcrossCallsAndRestarts() {
        AppTestSupport.clearStatic(UdidProvider.class, "cachedUdid");
        String udid = UdidProvider.getUdid(app);
        // The id is 32 lowercase hex characters.
        assertTrue(udid, udid.matches("[0-9a-f]{32}"));
        // With the cached value cleared, a fresh lookup must give the same id.
        AppTestSupport.clearStatic(UdidProvider.class, "cachedUdid");
        assertEquals(udid, UdidProvider.getUdid(app));
    }

    private void newToken(String token) {
        Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
        // Starts the service as the system would, with flags 0 and start id 1.
        Robolectric.buildService(FcmService.class, intent).create().startCommand(0, 1);
    }

    private void connectivityChanged() {
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    private long upserts() {
        return web.requests().stream().filter(request -> request.url.equals(UPSERT)).count();
    }

    private String storedToken(String udid) {
        JsonObject record = server.device(udid);
        // A device with no record gives "", so the equals checks in await stay false instead of
        // throwing.
        return record == null ? "" : record.get("token").getAsString();
    }
}
