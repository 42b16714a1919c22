// Stand-in for com.crashlytics.android.Crashlytics (Fabric): non-fatal exceptions go to the log instead of
// the crash-report service.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "non-fatal", throwable);
    }
}
