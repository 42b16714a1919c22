/*
 * Connects the MuxSelector interface to a reflectively loaded object whose methods take and return
 * JSON strings instead of Format objects. Inputs are serialized with Format.toJSON and replies are
 * parsed with Format.fromJSON. Every failure becomes null or false instead of reaching the caller.
 */
package com.pelnevel.premium.plugin.interfaces;

import android.text.TextUtils;

import com.pelnevel.premium.plugin.models.Format;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MuxSelectorProxy extends ReflectiveProxy implements MuxSelector {
    protected MuxSelectorProxy(Class<?> cls, Object target, Map<String, Method> methodMap) {
        super(cls, target, methodMap);
    }

    public static MuxSelectorProxy wrap(Object obj) {
        Class<?> clazz = obj.getClass();
        Map<String, Method> methodMap;
        try {
            methodMap = ReflectiveProxy.resolveMethods(clazz, buildMethodMap());

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        }
        return new MuxSelectorProxy(clazz, obj, methodMap);
    }

    private static Map<String, List> buildMethodMap() {
        Map<String, List> mapConfig = new HashMap<>();

        // The tag after '#' is only a label. The lookup uses the name before it with a single
        // String parameter, which receives the format's JSON.
        ReflectiveProxy.putSignature(mapConfig, "isFormatNeedMux#Boolean", String.class);
        // Expects the target to accept the video format's JSON and a JSON array of candidate audio
        // formats.
        ReflectiveProxy.putSignature(mapConfig, "getMuxAudioFormat#String", String.class, String.class);
        return mapConfig;

    }

    @Override
    public Format getMuxAudioFormat(Format format, List<Format> audioFormats) {
        // Returns null without calling the target when there is nothing to pair, for example when
        // the audio list is empty.
        if (format == null || audioFormats == null || audioFormats.size() == 0) {
            return null;
        }
        try {
            String jsonStr = (String) invokeMethod("getMuxAudioFormat#String", String.class, null, format.toJSON().toString(), serializeFormats(audioFormats));
            // Both null and empty strings from the target mean there is no matching audio format.
            if (TextUtils.isEmpty(jsonStr)) {
                return null;
            }
            return Format.fromJSON(new JSONObject(jsonStr));
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean isFormatNeedMux(Format format) {
        if (format == null) {
            return false;
        }
        try {
            return (Boolean) invokeMethod("isFormatNeedMux#Boolean", Boolean.class, Boolean.valueOf(false), format.toJSON().toString());
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Produces "[]" for a null or empty list; otherwise it puts one JSON object per format, in
     * list order.
     */
    private static String serializeFormats(List<Format> formatList) {
        JSONArray jsonArray = new JSONArray();
        if (formatList == null || formatList.isEmpty()) {
            return jsonArray.toString();
        }
        for (int i = 0; i < formatList.size(); i++) {
            jsonArray.put(formatList.get(i).toJSON());
        }
        return jsonArray.toString();
    }
}
