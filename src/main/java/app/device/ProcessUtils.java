/*
 * Saves a crash count to private preferences; needs AppContext.setContext called first, since the
 * context is dereferenced.
 */
package app.device;

import android.content.Context;

import app.context.AppContext;

public class ProcessUtils {

    public static void setWebmCrashCount(int count) {
        AppContext.getContext().getSharedPreferences("pref.switches", Context.MODE_PRIVATE).edit().putInt("key_webm_crash_count", count).apply();
    }
}
