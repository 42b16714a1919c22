// Stand-in for androidx.multidex.MultiDex: the JVM loads every class from the classpath, so there are no
// secondary dex files to install.
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    public static void install(Context context) {
    }
}
