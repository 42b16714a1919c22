/*
 * Holds one process-wide Context in a static field; getContext returns null until setContext runs.
 */
package app.context;

import android.content.Context;

public class AppContext {
    private static Context appContext;

    public AppContext() {
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    public static Context getContext() {
        return appContext;
    }
}
