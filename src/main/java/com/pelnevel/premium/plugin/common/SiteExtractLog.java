/*
 * Collects diagnostic name-value pairs about an extraction attempt in a map keyed by the INFO_
 * constants, starting with a creation timestamp.
 */
package com.pelnevel.premium.plugin.common;

import android.text.TextUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SiteExtractLog {
    public static final String INFO_URL = "url";
    public static final String INFO_COOKIE = "cookie";
    public static final String INFO_USER_AGENT = "user_agent";
    public static final String INFO_EXTRACT_MSG = "extract_msg";
    public static final String INFO_EXTRACT_CODE = "extract_code";
    public static final String INFO_TIME = "time";
    public static final String INFO_HTTP_CODE = "http_code";
    public static final String INFO_HOST = "host";
    public static final String INFO_HEAD = "head";
    public static final String INFO_BODY = "body";
    public static final String INFO_EXCEPTION_NAME = "exception_name";
    public static final String INFO_EXCEPTION_STACK = "stack";

    @Deprecated
    public static final String INFO_EXCEPTION = "exception";

    /**
     * SimpleDateFormat is not thread-safe and this instance is shared.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);


    private Map<String, Object> extractInfo;

    public SiteExtractLog() {
        extractInfo = new HashMap<>();
        init();
    }

    private void init() {
        // java.sql.Date extends java.util.Date, so the formatter accepts it; the time is written
        // in the default time zone as yyyy-MM-dd HH:mm:ss.
        putInfo(INFO_TIME, sdf.format(new Date(System.currentTimeMillis())));
    }

    /**
     * Returns the live map, so changes a caller makes show up in this log.
     */
    public Map<String, Object> getExtractInfo() {
        return extractInfo;
    }

    public void putInfo(String name, Object value) {
        // An empty name or a null value is ignored, so the map never holds null; a repeated name
        // overwrites the earlier value.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (value == null) {
            return;
        }

        extractInfo.put(name, value);
    }


    public void setExtractInfo(String url, int extractResultCode, String extractResultMsg, String exceptionStackTrace) {
        putInfo(INFO_URL, url);
        // The code is boxed to an Integer; a null url or message is skipped by putInfo.
        putInfo(INFO_EXTRACT_CODE, extractResultCode);
        putInfo(INFO_EXTRACT_MSG, extractResultMsg);
    }


}
