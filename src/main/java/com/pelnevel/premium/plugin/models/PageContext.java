/*
 * Records the page an extraction started from: its URL, a "from" value and a map of arbitrary
 * extras. It round-trips through JSON with the extras nested under "extras", and ExtractResult
 * embeds it in that form.
 */
package com.pelnevel.premium.plugin.models;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PageContext {

    private String url;
    private String from;

    /**
     * Never null. Values are stored exactly as given, so toJSON can only carry types that org.json
     * accepts.
     */
    private Map<String, Object> extras = new HashMap<>();

    public String getUrl() {
        return url;
    }

    public String getFrom() {
        return from;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public String getExtraString(String key) {
        Object object = getExtra(key);
        // Returns null for a missing key and otherwise the stored value's toString, e.g. 42
        // becomes "42".
        return object == null ? null : object.toString();
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.put("from", from);
            // The "extras" object is left out when the map is empty, and fromJSON then leaves the
            // map empty.
            if (extras.size() > 0) {
                JSONObject extrasJson = new JSONObject();
                for (Map.Entry<String, Object> entry : extras.entrySet()) {
                    extrasJson.put(entry.getKey(), entry.getValue());
                }

                json.put("extras", extrasJson);
            }

            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public String[] getExtraKeys() {
        Set<String> keys = extras.keySet();
        // Returns a copy of the key set, so changes to the array do not touch extras.
        return keys.toArray(new String[keys.size()]);
    }

    public static PageContext fromJSON(JSONObject json) throws JSONException{
        PageContext context = new PageContext();
        // The url is required: getString throws JSONException when it is missing, while "from"
        // falls back to an empty string.
        context.setUrl(json.getString("url"));
        context.setFrom(json.optString("from"));

        JSONObject extrasJson = json.optJSONObject("extras");
        if (extrasJson != null) {
            Iterator<String> keysIterator = extrasJson.keys();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                // Values keep their JSON types, so a nested object comes back as a JSONObject
                // rather than its original class.
                context.putExtra(key, extrasJson.get(key));
            }
        }

        return context;
    }
}
