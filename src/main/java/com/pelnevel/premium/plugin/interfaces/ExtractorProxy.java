/*
 * Adapts an arbitrary object to the Extractor interface by calling its public methods through
 * reflection, with data passed as JSON strings. wrap resolves every required method up front
 * through ReflectiveProxy, so a target that lacks any one of them yields no proxy at all. extract
 * and getInjectionCode pass failures on to the caller. The four boolean checks catch every
 * Throwable and answer false.
 */
package com.pelnevel.premium.plugin.interfaces;

import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.PageContext;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtractorProxy extends ReflectiveProxy implements Extractor {


    protected ExtractorProxy(Class<?> clazz, Object target, Map<String, Method> methodMap) {
        super(clazz, target, methodMap);
    }

    /**
     * Returns null rather than a partial proxy when any signature from buildMethodMap is not a
     * public method of the target's class.
     */
    public static ExtractorProxy wrap(Object obj) {
        Class<?> clazz = obj.getClass();
        Map<String, Method> methodMap;

        try {
            methodMap = ReflectiveProxy.resolveMethods(clazz, buildMethodMap());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        }


        return new ExtractorProxy(clazz, obj, methodMap);
    }

    private static Map<String, List> buildMethodMap() {
        Map<String, List> mapConfig = new HashMap<>();
        ReflectiveProxy.putSignature(mapConfig, "hostMatches#String", String.class);
        ReflectiveProxy.putSignature(mapConfig, "isUrlSupported#String", String.class);
        ReflectiveProxy.putSignature(mapConfig, "isJavaScriptControlled#String", String.class);
        ReflectiveProxy.putSignature(mapConfig, "getInjectionCode#String", String.class);
        // The target's extract takes the page context as a JSON string plus an untyped listener,
        // which lets the wrapper built in extract cross over to it as a plain Object.
        ReflectiveProxy.putSignature(mapConfig, "extract#String", String.class, Object.class);
        ReflectiveProxy.putSignature(mapConfig, "test#String", String.class);

        return mapConfig;
    }


    @Override
    public ExtractResult extract(final PageContext pageContext, final PartialResultListener listener) throws Exception {


        // Turns the target's string callbacks back into typed results. Text that fails to parse as
        // JSON is printed and that update is dropped. No wrapper is passed when the caller gave no
        // listener.
        IPartialExtractResultListenerWrapper wrap = listener == null ? null : new IPartialExtractResultListenerWrapper() {
            @Override
            public void onPartialExtractResultUpdated(String result) {
                try {
                    listener.onPartialResult(ExtractResult.fromJSON(new JSONObject(result)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // A null string from the target, or a missing target or method map, becomes a null
        // ExtractResult rather than an error.
        String jsonStr = (String) invokeMethod("extract#String", String.class, null, pageContext.toJSON().toString(), wrap);
        return jsonStr != null ? ExtractResult.fromJSON(new JSONObject(jsonStr)) : null;
    }

    @Override
    public JSONObject getInjectionCode(String pageUrl) throws Exception {
        String jsonStr = (String) invokeMethod("getInjectionCode#String", String.class, null, pageUrl);
        return jsonStr != null ? new JSONObject(jsonStr) : null;
    }

    @Override
    public boolean hostMatches(String pageUrl) {
        try {
            // A null return from the target maps to the false default. A non-Boolean return raises
            // an error, which the catch also turns into false.
            return (Boolean) invokeMethod("hostMatches#String", Boolean.class, Boolean.valueOf(false), pageUrl);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isJavaScriptControlled(String pageUrl) {
        try {
            return (Boolean) invokeMethod("isJavaScriptControlled#String", Boolean.class, Boolean.valueOf(false), pageUrl);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isUrlSupported(String pageUrl) {
        try {
            return (Boolean) invokeMethod("isUrlSupported#String", Boolean.class, Boolean.valueOf(false), pageUrl);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }


    @Override
    public boolean test(String url) {
        try {
            return (Boolean) invokeMethod("test#String", Boolean.class, Boolean.valueOf(false), url);

        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
