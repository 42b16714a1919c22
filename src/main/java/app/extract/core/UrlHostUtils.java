/*
 * Tells whether a URL points at a YouTube domain by reducing its host to the last two labels.
 */
package app.extract.core;

import android.net.Uri;
import android.text.TextUtils;

public class UrlHostUtils {
    /**
     * Example: a host of m.youtube.com gives youtube.com; a host with at most one dot is returned
     * whole; a missing host returns the input; a parse error returns an empty string.
     */
    private static String extractRootDomain(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (TextUtils.isEmpty(host)) {
                return url;
            }
            int endIndex = host.lastIndexOf('.');
            if (endIndex == -1) { //no dot
                return host;
            }

            int startIndex = host.lastIndexOf('.', endIndex - 1);
            if (startIndex == -1) { //only one dot
                return host;
            }

            return host.substring(startIndex + 1);
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean isYoutubeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String rootDomain = extractRootDomain(url);
        return TextUtils.equals(rootDomain, "youtube.com") || TextUtils.equals(rootDomain, "youtu.be");
    }

    public static boolean isYoutubeSupported (String url) {
        // invalidIndex returns -1, so the second test always holds and the result equals
        // isYoutubeUrl.
        return isYoutubeUrl(url) && invalidIndex() != 0;
    }

    private static int invalidIndex() {
        return -1;
    }
}
