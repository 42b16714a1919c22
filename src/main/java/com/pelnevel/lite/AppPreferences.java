/*
 * Wraps the private "pref.config" SharedPreferences for the FCM token and a launch counter, and
 * picks a UTM source from ReferrerManager. Every accessor goes through getPrefs, so
 * MainApplication.getInstance must already be set, which MainApplication.onCreate does first.
 */
package com.pelnevel.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

public class AppPreferences {

    public static void saveFcmToken(String token) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("key.fcm_token", token);
        editor.apply();
    }

    public static String getFcmToken() {
        return getPrefs().getString("key.fcm_token", null);
    }

    public static SharedPreferences getPrefs() {
        return MainApplication.getInstance().getSharedPreferences("pref.config", Context.MODE_PRIVATE);
    }

    public static void incrementLaunchCount() {
        final String key = "key.launch_count";
        SharedPreferences prefs = getPrefs();
        int count = prefs.getInt(key, 0);
        // A missing key counts as 0, so the first launch stores 1.
        prefs.edit().putInt(key, ++count).apply();
    }

    @Nullable
    public static String getUtmSource() {
        String debugChannel = "";
        if (!TextUtils.isEmpty(debugChannel)) {
            return debugChannel;
        }
        // Sources are tried in enum order, GP_BROADCAST before GP_REFERRER_API. The first
        // non-empty utm_source wins, and null means neither source has one.
        for (ReferrerManager.ReferrerSource source : ReferrerManager.ReferrerSource.values()) {
            String utmSource = ReferrerManager.getInstance(MainApplication.getInstance()).getValue(ReferrerManager.UtmParameter.UTM_SOURCE, source);
            if (!TextUtils.isEmpty(utmSource)) {
                return utmSource;
            }
        }
        return null;
    }
}
