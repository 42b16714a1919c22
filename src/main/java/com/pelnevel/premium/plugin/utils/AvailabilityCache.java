/*
 * Stores a yes/no availability flag with an expiry time in shared preferences and reads it back.
 * saveAvailability writes the flag, a matching status int (1 for true, -1 for false) and an
 * absolute expiry time. loadAvailability throws instead of answering once that expiry has passed.
 * A caller therefore has to save before a later load can succeed.
 */
package com.pelnevel.premium.plugin.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

@TargetApi(15)
public class AvailabilityCache {
    private static String prefsName = "com.alvatix.premium";
    /**
     * Upper bound on how long one save stays valid: 30 days, which is 2,592,000 seconds.
     */
    private static final long cacheDurationSeconds = TimeUnit.DAYS.toSeconds(30);
    public static String enableCacheKey = "key.youtube_download_enable_cache";
    public static String statusKey = "key.youtube_download_enable_status";

    public static void saveAvailability(Context context, boolean value, long duration) {
        if (context == null) {
            return;
        }
        // Duration is in seconds, and longer requests are clamped, so 40 days is stored as 30
        // days.
        if (duration > cacheDurationSeconds) {
            duration = cacheDurationSeconds;
        }
        SharedPreferences.Editor edit = context.getSharedPreferences(prefsName, 0).edit();
        // Expiry is wall-clock milliseconds: the current time plus duration * 1000.
        edit.putLong("key.availability_cache_time_estimated", System.currentTimeMillis() + (duration * 1000));
        edit.putBoolean(enableCacheKey, value);
        edit.putInt(statusKey, value ? 1 : -1);
        edit.apply();
    }

    // Throws IllegalStateException once the cached value has expired
    public static boolean loadAvailability(Context context, boolean defValue) {
        if (context == null) {
            return defValue;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, 0);
        long estTime = sharedPreferences.getLong("key.availability_cache_time_estimated", 0L);
        // When nothing has ever been saved, the expiry reads as 0, so this branch also throws.
        if (System.currentTimeMillis() > estTime) {
            throw new IllegalStateException("cache invalid");
        }
        return sharedPreferences.getBoolean(enableCacheKey, defValue);
    }
}
