package app.device;

import app.context.AppContext;

public class ProcessUtils {

    /**
     * Needs AppContext to be set first; apply() writes asynchronously.
     */
    public static void setWebmCrashCount(int count) {
        AppContext.getContext().getSharedPreferences("pref.switches", 0).edit().putInt("key_webm_crash_count", count).apply();
    }
}
