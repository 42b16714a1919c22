/*
 * Collects analytics event parameters through chained calls and logs them to Firebase Analytics
 * under a name. Values arrive one at a time, from a JSONObject, or from a JSON string. Null values
 * and JSON nulls are dropped, and Dates become formatted strings before they are stored. send
 * converts the map into a Bundle, and toString prints the same map for logging.
 */
package com.pelnevel.lite;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBuilder {

    /**
     * Keyed by parameter name, so a later put with the same key replaces the earlier value.
     */
    private final Map<String, Object> params = new HashMap<>();
    private String name;
    private static SimpleDateFormat dateFormat;

    public static EventBuilder create() {
        return new EventBuilder();
    }

    /**
     * SimpleDateFormat is not thread-safe; the formatter is static and shared, so this method locks
     * on the class.
     */
    private static synchronized String formatDate(final Date date) {
        if (dateFormat == null) {
            // "HH" is the 24-hour clock, so 13:05 and 01:05 stay apart.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        }
        return dateFormat.format(date);
    }

    public EventBuilder put(String key, Object v) {
        if (v == null) {
            return this;
        }

        // If formatting throws, the error is reported and the Date itself is stored; send later
        // turns it into a string through toString.
        if (v instanceof Date) {
            try {
                v = formatDate((Date) v);
            } catch (Throwable thr) {
                com.crashlytics.android.Crashlytics.logException(thr);
            }
        }
        params.put(key, v);
        return this;
    }

    public EventBuilder setName(final String name) {
        this.name = name;
        return this;
    }

    public EventBuilder setAction(final String action) {
        // A null or empty action leaves any earlier action in place.
        if (!TextUtils.isEmpty(action)) {
            params.put("action", action);
        }
        return this;
    }

    public EventBuilder putAll(JSONObject json) {
        if (json == null) {
            return this;
        }
        try {
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // JSON nulls come back as JSONObject.NULL, not Java null, so they must be skipped
                // here; the null check in put would not catch them.
                if (json.isNull(key)) {
                    continue;
                }
                // Nested JSONObject or JSONArray values are stored as they are and later sent as
                // their JSON text.
                put(key, json.get(key));
            }
            return this;
        } catch (JSONException e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }
        return this;
    }

    public EventBuilder putJson(String json) {
        // Malformed JSON is reported and leaves the builder unchanged, because parsing finishes
        // before any key is copied.
        if (TextUtils.isEmpty(json)) {
            return this;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            putAll(jsonObject);
        } catch (JSONException e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }
        return this;
    }

    public String getName() {
        return name;
    }

    /**
     * Logs the event to Firebase Analytics; numbers keep their type, other values go as strings.
     */
    public void send() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object v = entry.getValue();
            // Integer and Long go as long, and any other Number, such as Float or Double, goes as
            // double. For example, 3 becomes long 3 and 2.5f becomes double 2.5.
            if (v instanceof Integer || v instanceof Long) {
                bundle.putLong(entry.getKey(), ((Number) v).longValue());
            } else if (v instanceof Number) {
                bundle.putDouble(entry.getKey(), ((Number) v).doubleValue());
            } else {
                bundle.putString(entry.getKey(), v.toString());
            }
        }
        FirebaseAnalytics.getInstance(MainApplication.getInstance()).logEvent(name, bundle);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("event name = " + getName());
        // The action comes first, printed as null when unset, and the loop below skips it so it
        // does not appear twice.
        builder.append(", action = " + params.get("action") + "\n");
        for (String key : params.keySet()) {
            if (TextUtils.equals(key, "action")) {
                continue;
            }
            builder.append(key + "=" + params.get(key).toString() + ", ");
        }
        return builder.toString();
    }
}
