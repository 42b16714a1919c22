package com.pelnevel.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelnevel.core.R;
import com.pelnevel.lite.util.UdidProvider;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.OfflineWeb;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsLikeTheHost() throws Exception {
        try (OfflineWeb web = OfflineWeb.start()) {
            // Answers the startup push-token report, so launch needs no network.
            web.serve("https://push.app.example/push/token/v1/upsert", "application/json", "{}");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            MainApplication app = MainApplication.getInstance();

            List<String> modules = new ArrayList<>();
            for (NativeModule module : app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                    .getCatalystInstance().getNativeModules()) {
                modules.add(module.getName());
            }
            // The exact module list in registration order. Any added module changes it.
            assertEquals(Arrays.asList("UIManager", "DevHelper", "STUI", "RNVibration", "RNGetVideoFiles"), modules);

            ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(root instanceof RNGestureHandlerEnabledRootView);
            assertEquals("Alvatix", root.getJSModuleName());
            Bundle options = root.getAppProperties();
            String udid = UdidProvider.getUdid(app);
            // The profile JSON carries the device udid under "u".
            assertEquals(udid, new JSONObject(options.getString("profile")).getString("u"));
            JSONObject appConfig = new JSONObject(options.getString("appConfig"));
            assertEquals("com.pelnevel.core", appConfig.getString("pn"));
            assertEquals(app.getString(R.string.deeplink_scheme), appConfig.getString("scheme"));
            assertEquals(app.getString(R.string.app_name), appConfig.getString("name"));
            // isnight is passed as the string "false".
            assertEquals("false", new JSONObject(options.getString("data")).getString("isnight"));

            assertEquals(udid, FirebaseAnalytics.getInstance(app).getUserId());
            // The first launch in a fresh test process counts 1.
            assertEquals(1, AppPreferences.getPrefs().getInt("key.launch_count", 0));
            assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
            // Exactly these three flags, with no others set.
            assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, activity.getWindow().getDecorView().getSystemUiVisibility());
        }
    }

    @Test
    public void secondLaunchCountsBackMovesTaskToBackConfigChangeIsBroadcast() {
        // The first activity runs its full lifecycle. The second launch then raises the count to
        // 2.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(2, AppPreferences.getPrefs().getInt("key.launch_count", 0));

        // Back moves the task to the background instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // findFirst().get() throws if no "onConfigurationChanged" broadcast was sent.
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "onConfigurationChanged".equals(intent.getAction())).findFirst().get();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE,
                ((Configuration) broadcast.getParcelableExtra("newConfig")).orientation);
        // The same instance means the change reached the activity without recreating it.
        assertSame(activity, controller.get());
    }
}
