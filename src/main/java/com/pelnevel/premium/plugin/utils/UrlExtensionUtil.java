package com.pelnevel.premium.plugin.utils;

public class UrlExtensionUtil {
    /**
     * Returns the text after the last dot of the last path segment, ignoring any query; null or
     * empty input comes back unchanged.
     */
    public static String getExtension(String url) {
        if (url == null || url.length() == 0) {
            return url;
        }
        int queryStart = url.indexOf('?');
        if (queryStart >= 0) {
            url = url.substring(0, queryStart);
        }
        int lastSlash = url.lastIndexOf('/');
        int lastBackslash = url.lastIndexOf('\\');
        int lastDot = url.lastIndexOf('.');
        // No dot, or a dot that comes before the last slash or backslash (it belongs to a
        // directory, so "a.b/c"), gives "".
        return (lastDot < 0 || lastDot < lastSlash || lastDot < lastBackslash) ? "" : url.substring(lastDot + 1);
    }
}
