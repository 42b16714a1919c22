package com.pelnevel.premium.plugin.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelnevel.premium.plugin.youtube.ExtractedVideo;

import java.util.Map;

/**
 * Login and robot-check state of the YouTube cookies, and the extract outcome report, which is
 * only logged.
 */
public class ReportUtil {
    private static final String TAG = "ReportUtil";

    public static boolean isYoutubeLogin(Context context) {
        return hasYoutubeLoginCookie("https://www.youtube.com", context);
    }

    public static boolean hasYoutubeLoginCookie(String url, Context context) {
        return hasCookie(url, context, "LOGIN_INFO") || hasCookie(url, context, "goojf");
    }

    /** GOOGLE_ABUSE_EXEMPTION is set once the reCAPTCHA of the "unusual traffic" page is solved. */
    public static boolean hasRobotCheckCookie(String url, Context context) {
        return hasCookie(url, context, "GOOGLE_ABUSE_EXEMPTION");
    }

    public static void report(Context context, String event, String url, Boolean recaptchaState, ExtractedVideo videoInfo) {
        try {
            Log.d(TAG, String.format("%s: url=%s, recaptcha=%s, streams=%s", event, url, recaptchaState,
                    videoInfo == null || videoInfo.formats == null ? 0 : videoInfo.formats.size()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static boolean hasCookie(String url, Context context, String name) {
        try {
            Map<String, String> cookies = HttpClientUtils.parseCookies(HttpClientUtils.getCookies(url, context));
            return cookies != null && !TextUtils.isEmpty(cookies.get(name));
        } catch (Throwable e) {
            return false;
        }
    }
}
