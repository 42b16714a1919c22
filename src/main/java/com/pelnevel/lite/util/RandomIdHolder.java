/*
 * Gives each install a stable random number from 0 to 99, stored in preferences and cached in a
 * volatile field with double-checked locking, so calls after the first skip the lock.
 */
package com.pelnevel.lite.util;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.pelnevel.lite.AppPreferences;

import java.util.Random;

public class RandomIdHolder {
    private static volatile int cachedRandomId = -1;

    public static int getRandomId() {
        if (cachedRandomId >= 0) {
            return cachedRandomId;
        }
        synchronized (RandomIdHolder.class) {
            if (cachedRandomId >= 0) {
                return cachedRandomId;
            }

            SharedPreferences prefs = AppPreferences.getPrefs();
            final String KEY = "key_random_id";
            int randomId = prefs.getInt(KEY, -1);
            // A missing or out-of-range stored value, such as -1 or 150, is replaced by a fresh
            // draw and saved.
            if (randomId < 0 || randomId >= 100) {
                randomId = (new Random(SystemClock.uptimeMillis())).nextInt(100);
                prefs.edit().putInt(KEY, randomId).apply();
            }
            cachedRandomId = randomId;
            return cachedRandomId;
        }
    }
}
