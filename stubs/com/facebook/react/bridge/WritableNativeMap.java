// Stand-in for React Native's com.facebook.react.bridge.WritableNativeMap, held in plain Java; its
// toString is the JSON that JS would see.
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    final Map<String, Object> mMap = new LinkedHashMap<>();

    @Override
    public boolean hasKey(String name) {
        return mMap.containsKey(name);
    }

    /**
     * getBoolean and getInt throw NullPointerException for a missing key here; React Native throws
     * NoSuchKeyException.
     */
    @Override
    public boolean getBoolean(String name) {
        return (Boolean) mMap.get(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) mMap.get(name)).intValue();
    }

    @Override
    public String getString(String name) {
        return (String) mMap.get(name);
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = mMap.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        mMap.put(key, value);
    }

    static Object toJson(Object value) {
        if (value instanceof WritableNativeMap) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> e : ((WritableNativeMap) value).mMap.entrySet()) {
                try {
                    json.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : toJson(e.getValue()));
                } catch (org.json.JSONException ignored) {
                    // non-finite numbers: JS has no JSON for them either
                }
            }
            return json;
        }
        if (value instanceof WritableNativeArray) {
            JSONArray json = new JSONArray();
            for (Object item : ((WritableNativeArray) value).mList) {
                json.put(item == null ? JSONObject.NULL : toJson(item));
            }
            return json;
        }
        return value;
    }

    @Override
    public String toString() {
        return toJson(this).toString();
    }
}
