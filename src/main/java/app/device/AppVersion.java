/*
 * Reads the app's version name from the PackageManager once and caches it in a static field for
 * later calls.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersion {
    private static String versionName;

    public static String getVersionName(Context context) {
        String cached = versionName;
        String name;
        // An empty string is cached as well, so a failed lookup is not retried.
        if (cached == null) {
            PackageInfo info = getPackageInfo(context, context.getPackageName(), 0);
            if (info != null) {
                name = info.versionName;
            } else {
                name = "";
            }

            versionName = name;
        }

        return versionName;
    }

    /**
     * Returns null after printing the stack trace when the package is unknown or the
     * PackageManager throws a RuntimeException.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName, int flags) {
        PackageManager packageManager = context.getPackageManager();

        try {
            return packageManager.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return null;
    }
}
