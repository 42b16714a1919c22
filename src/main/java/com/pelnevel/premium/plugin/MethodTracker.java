/*
 * Exposes trackArray and trackEvent as static entry points that both funnel into invokeTracked.
 * invokeTracked writes the method handle and the arguments to the debug log and returns null.
 */
package com.pelnevel.premium.plugin;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;

public class MethodTracker {

    private static final Method trackArrayMethod = null;

    private static final Method trackEventMethod = null;

    // Only logs the call; the method itself is not invoked.
    private static Object invokeTracked(Method method, Object target, Object... args) {
        Log.d("track", "invoke: method " + method + " target " + Arrays.toString(args));
        return null;
    }

    public static void trackArray(String... args) {
        // Wrapping the String array in an Object array passes it as one argument rather than
        // letting varargs spread it into separate elements.
        invokeTracked(trackArrayMethod, null, new Object[]{args});
    }

    public static void trackEvent(String category, String action, String label, String extra) {
        invokeTracked(trackEventMethod, null, category, action, label, extra);
    }

}
