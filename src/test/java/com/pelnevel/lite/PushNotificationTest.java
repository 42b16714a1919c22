package com.pelnevel.lite;

import static com.pelnevel.lite.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelnevel.core.R;
import com.pelnevel.lite.fcm.FcmService;
import com.pelnevel.lite.fcm.PushEntityParseService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import testsupport.OfflineWeb;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private OfflineWeb web;
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        web = OfflineWeb.start();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Clears the logged events so that only Push events from this test are counted.
        FirebaseAnalytics.getInstance(app).getLoggedEvents().clear();
    }

    @After
    public void tearDown() {
        web.close();
    }

    @Test
    public void notificationMessageIsShownAndItsTapOpensTheApp() throws Exception {
        byte[] png = png();
        // The same image serves as both icon and cover.
        web.serve("http://cdn.example/icon.png", request -> OfflineWeb.Response.bytes(200, "image/png", png));
        web.serve("http://cdn.example/cover.png", request -> OfflineWeb.Response.bytes(200, "image/png", png));
        // The extras travel inside the intent: URI_INTENT_SCHEME keeps them. report_meta's "src"
        // later appears in the click event.
        Intent click = new Intent(Intent.ACTION_VIEW, Uri.parse("pelnevel://video/42"))
                .putExtra("report_meta", "{\"src\":\"p1\"}");
        receive("notification", new JSONObject().put("title", "Hi").put("body", "New video")
                .put("icon", "http://cdn.example/icon.png").put("cover_url", "http://cdn.example/cover.png")
                .put("click_intent", click.toUri(Intent.URI_INTENT_SCHEME)));

        // The images are fetched before the notification is posted, so the test waits instead of
        // checking at once.
        await(() -> notifications.size() == 1);
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("fcm_default_channel", n.getChannelId());
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New video", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_kupee, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // "arrive" is logged because report_arrive is "true". "show" follows the post.
        assertEquals(Arrays.asList("arrive", "show"), pushActions());

        n.contentIntent.send();
        // The tap starts PushEntityParseService, not the activity. Robolectric only records the
        // start, so the service is run by hand.
        Intent tap = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PushEntityParseService.class, tap).create().startCommand(0, 1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("pelnevel://video/42", opened.getDataString());
        assertEquals("push", opened.getStringExtra("launch_from"));
        // The third Push event follows "arrive" and "show".
        Bundle clicked = pushEvents().get(2);
        assertEquals("click", clicked.getString("action"));
        // campaign_id comes from the message extras, not from the click intent.
        assertEquals("c1", clicked.getString("campaign_id"));
        assertEquals("p1", clicked.getString("src"));
    }

    @Test
    public void withoutNotificationPermissionOnlyThatIsReported() throws Exception {
        notifications.setNotificationsEnabled(false);
        receive("notification", new JSONObject().put("title", "Hi").put("body", "b")
                .put("click_intent", "pelnevel://home#Intent;end"));
        // A condition that is already true only drains the main looper once.
        await(() -> true);
        assertEquals(0, notifications.size());
        // "show" is not logged when notifications are disabled.
        assertEquals(Arrays.asList("arrive", "no.permission"), pushActions());
    }

    @Test
    public void messageOfAnotherTypeShowsNothing() throws Exception {
        // With type "intent", the payload is read from "intent_data".
        receive("intent", new JSONObject().put("intent", "pelnevel://home#Intent;end"));
        await(() -> true);
        assertEquals(0, notifications.size());
        assertTrue(pushActions().isEmpty());
    }

    /**
     * type selects the payload key, type + "_data". report_arrive decides whether "arrive" is
     * logged.
     */
    private void receive(String type, JSONObject data) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("report_arrive", "true").putExtra("campaign_id", "c1")
                .putExtra("type", type).putExtra(type + "_data", data.toString());
        Robolectric.buildService(FcmService.class, message).create().startCommand(0, 1);
    }

    private List<Bundle> pushEvents() {
        List<Bundle> events = new ArrayList<>();
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            if ("Push".equals(event.first)) {
                events.add(event.second);
            }
        }
        return events;
    }

    private List<String> pushActions() {
        List<String> actions = new ArrayList<>();
        for (Bundle event : pushEvents()) {
            actions.add(event.getString("action"));
        }
        return actions;
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Any valid PNG works. A black 40x20 image is enough to decode into icon and picture.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
