// Stand-in for React Native's bridge (CatalystInstance with its JavaModuleWrapper): holds the native
// modules by name, calls a module's @ReactMethod as JS does (arguments converted as the bridge does,
// a Promise added last), and records the calls native code makes into JS, since no JS engine runs.
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CatalystInstance {
    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private final List<JSCall> mJSCalls = new CopyOnWriteArrayList<>();

    public CatalystInstance(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            NativeModule existing = mModules.put(module.getName(), module);
            // Any duplicate name throws here, while React Native lets a module with
            // canOverrideExistingModule replace one.
            if (existing != null) {
                throw new IllegalStateException("Native module " + module.getClass().getSimpleName()
                        + " tried to override " + existing.getClass().getSimpleName() + " for module name "
                        + module.getName());
            }
        }
    }

    public Collection<NativeModule> getNativeModules() {
        return mModules.values();
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : mModules.values()) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    /** A call from native code into a JS module. */
    public void callFunction(String module, String method, Object[] arguments) {
        mJSCalls.add(new JSCall(module, method, arguments == null ? new Object[0] : arguments));
    }

    public List<JSCall> getJSCalls() {
        return mJSCalls;
    }

    /**
     * Calls NativeModules[moduleName][methodName](...jsArgs) as JS would, on the calling thread. Arguments
     * may be JS-like values (String, Number, Boolean, List, JSONObject/JSONArray) or their text (JSON
     * for maps and arrays). Returns the promise handed to the method, or null when it takes none.
     */
    public PromiseImpl invoke(String moduleName, String methodName, Object... jsArgs) throws Exception {
        NativeModule module = mModules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        Method target = null;
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                // With overloads the last method found wins, while React Native refuses two
                // @ReactMethods of one name.
                target = method;
            }
        }
        if (target == null) {
            throw new IllegalArgumentException(moduleName + " has no @ReactMethod " + methodName);
        }
        Class<?>[] types = target.getParameterTypes();
        boolean takesPromise = types.length > 0 && types[types.length - 1] == Promise.class;
        int jsCount = takesPromise ? types.length - 1 : types.length;
        if (jsArgs.length != jsCount) {
            throw new IllegalArgumentException(moduleName + "." + methodName + " got " + jsArgs.length
                    + " arguments, expected " + jsCount);
        }
        Object[] args = new Object[types.length];
        for (int i = 0; i < jsCount; i++) {
            args[i] = convert(jsArgs[i], types[i]);
        }
        PromiseImpl promise = takesPromise ? new PromiseImpl() : null;
        if (takesPromise) {
            args[jsCount] = promise;
        }
        try {
            target.invoke(module, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
        return promise;
    }

    private static Object convert(Object arg, Class<?> type) throws JSONException {
        if (arg == null) {
            return null;
        }
        if (type == String.class) {
            // Any value becomes its text here, while the bridge fails on a non-string for a String
            // parameter.
            return arg.toString();
        }
        if (type == int.class || type == Integer.class) {
            return arg instanceof Number ? ((Number) arg).intValue() : (int) Double.parseDouble(arg.toString());
        }
        if (type == boolean.class || type == Boolean.class) {
            return arg instanceof Boolean ? arg : Boolean.parseBoolean(arg.toString());
        }
        if (type == ReadableMap.class || type == ReadableArray.class) {
            Object value = fromJs(arg instanceof String ? new JSONTokener((String) arg).nextValue() : arg);
            if (!type.isInstance(value)) {
                throw new IllegalArgumentException("Expected " + type.getSimpleName() + ", got " + arg);
            }
            return value;
        }
        return arg;
    }

    private static Object fromJs(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            WritableNativeMap map = new WritableNativeMap();
            Iterator<String> keys = ((JSONObject) value).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.mMap.put(key, fromJs(((JSONObject) value).opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            WritableNativeArray array = new WritableNativeArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                array.mList.add(fromJs(((JSONArray) value).opt(i)));
            }
            return array;
        }
        if (value instanceof Collection) {
            WritableNativeArray array = new WritableNativeArray();
            for (Object item : (Collection<?>) value) {
                array.mList.add(fromJs(item));
            }
            return array;
        }
        return value;
    }

    /** One call from native code into JS, e.g. RCTDeviceEventEmitter.emit(name, data). */
    public static class JSCall {
        public final String module;
        public final String method;
        public final Object[] args;

        JSCall(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            return module + "." + method + Arrays.toString(args);
        }
    }
}
