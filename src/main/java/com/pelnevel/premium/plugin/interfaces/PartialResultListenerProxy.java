/*
 * Wraps an object that exposes onPartialExtractResultUpdated(String) so it can act as a
 * PartialResultListener, passing each result as its JSON text. Construction fails softly: a null
 * object or a missing method yields a null proxy.
 */
package com.pelnevel.premium.plugin.interfaces;

import com.pelnevel.premium.plugin.models.ExtractError;
import com.pelnevel.premium.plugin.models.ExtractResult;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartialResultListenerProxy extends ReflectiveProxy implements PartialResultListener {
    protected PartialResultListenerProxy(Class<?> clazz, Object target, Map<String, Method> methodMap) {
        super(clazz, target, methodMap);
    }

    public static PartialResultListenerProxy wrap(Object obj) {
        if (obj == null) {
            return null;
        }
        Class<?> clazz = obj.getClass();
        Map<String, Method> methodMap;

        try {
            methodMap = ReflectiveProxy.resolveMethods(clazz, buildMethodMap());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        }


        return new PartialResultListenerProxy(clazz, obj, methodMap);
    }

    private static Map<String, List> buildMethodMap() {
        Map<String, List> mapConfig = new HashMap<>();
        ReflectiveProxy.putSignature(mapConfig, "onPartialExtractResultUpdated#String", String.class);
        return mapConfig;
    }


    @Override
    public void onPartialResult(ExtractResult extractResult) {

        // Only results whose error is ExtractError.OK are forwarded. Null or failed results are
        // dropped silently, and any reflective failure is printed rather than thrown.
        if (extractResult != null && extractResult.getError() == ExtractError.OK) {
            try {
                // For a void target method invoke yields null, so invokeMethod returns the null
                // default before the Void.class type test is reached.
                invokeMethod("onPartialExtractResultUpdated#String", Void.class, null, extractResult.toJSON().toString());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }
}
