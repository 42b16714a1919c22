/*
 * Shared base for the reflective proxies. Subclasses describe the target methods they need as
 * keyed signatures, resolveMethods turns those into Method objects once, and invokeMethod calls
 * them on the held target by key.
 */
package com.pelnevel.premium.plugin.interfaces;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReflectiveProxy {
    private final Object target;
    private final Map<String, Method> methodMap;


    protected ReflectiveProxy(Class<?> clazz, Object target, Map<String, Method> methodMap) {
        this.target = target;
        this.methodMap = methodMap;
    }


    protected Object invokeMethod(String methodKey,
                                  Class<?> resultClazz, Object defVal, Object... args) throws InvocationTargetException, IllegalAccessException, UnsupportedClassVersionError, NoSuchMethodException {
        // The checks run in this order: a missing map or target yields defVal; an unknown key
        // throws NoSuchMethodException; a null return yields defVal; a result of the wrong type
        // throws UnsupportedClassVersionError.
        if (methodMap == null) {
            return defVal;
        }
        if (target == null) {
            return defVal;
        }
        Method method = methodMap.get(methodKey);
        if (method == null) {
            throw new NoSuchMethodException("method not found: " + methodKey);
        }
        Object res = method.invoke(target, args);
        if (res == null) {
            return defVal;
        }
        // For example, with resultClazz set to Boolean.class a returned Boolean passes, while a
        // returned String triggers the error below.
        if (resultClazz.isAssignableFrom(res.getClass())) {
            return res;
        }
        throw new UnsupportedClassVersionError("class is not assignable from " + res.getClass().getName() + " to " + resultClazz.getName());
    }

    protected static Map<String, Method> resolveMethods(Class<?> clazz, Map<String, List> mapConfig) throws NoSuchMethodException, SecurityException {
        Map<String, Method> map = new HashMap<>();
        if (clazz == null || mapConfig == null) {
            return map;
        }
        for (Map.Entry<String, List> entry : mapConfig.entrySet()) {
            String key = entry.getKey();
            // The part of the key before '#' is the method name to look up
            String mtName = key.substring(0, key.indexOf("#"));

            // getMethod finds only public methods, inherited ones included. A key with no '#'
            // would make indexOf return -1 and substring throw.
            map.put(key, entry.getValue() == null ? clazz.getMethod(mtName) : clazz.getMethod(mtName, (Class<?>[]) entry.getValue().toArray(new Class<?>[0])));
        }

        return map;
    }

    /**
     * A later call with the same key replaces the earlier signature.
     */
    protected static void putSignature(Map<String, List> mapConfig, String mtName, Class<?>... args) {
        List value = null;
        if (args.length > 0) {
            value = Arrays.asList(args);
        }
        mapConfig.put(mtName, value);
    }

}
