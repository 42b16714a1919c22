/*
 * Starts the main screen or a score-guide overlay through one guarded launcher that adds the
 * new-task flag for non-activity contexts and returns whether the start call completed without an
 * exception.
 */
package com.pelnevel.lite.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.pelnevel.lite.MainActivity;
import com.pelnevel.lite.ScoreGuideOverlayActivity;

public class ActivityLauncher {
    public static boolean startMainActivity(Context context) {
        return startActivitySafely(context, new Intent(context, MainActivity.class));
    }

    public static boolean startScoreGuideOverlay(Context context, String text, String textOk) {
        Intent intent = new Intent(context, ScoreGuideOverlayActivity.class);
        intent.putExtra("arg_text", text);
        intent.putExtra("arg_text_ok", textOk);
        return startActivitySafely(context, intent);
    }

    /**
     * NOTE：非 Activity 上下文启动 Activity，必须增加 FLAG_ACTIVITY_NEW_TASK
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }

        try {
            // A null context is not an Activity either, so the flag is added, startActivity then
            // throws, the catch logs the exception to Crashlytics and false is returned.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return false;
    }
}
