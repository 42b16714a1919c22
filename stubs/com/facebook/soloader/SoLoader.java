// Stand-in for com.facebook.soloader.SoLoader: React Native's native libraries cannot load on the JVM,
// and the stand-in runtime needs none.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    /**
     * Empty here, unlike SoLoader, which prepares native library loading.
     */
    public static void init(Context context, boolean nativeExopackage) {
    }
}
