package com.pelnevel.premium.plugin.utils;

public class UrlExtensionUtil {
    /**
     * Returns the text after the last dot of the last path segment, ignoring any query; null or
     * empty input comes back unchanged.
     */
    public static String getExtension(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        // Characters 63, 47, 92 and 46 are '?', '/', '\\' and '.'.
        int indexOf = str.indexOf(63);
        if (indexOf >= 0) {
            str = str.substring(0, indexOf);
        }
        int lastIndexOf = str.lastIndexOf(47);
        int lastIndexOf2 = str.lastIndexOf(92);
        int lastIndexOf3 = str.lastIndexOf(46);
        // No dot, or a dot that comes before the last slash or backslash (it belongs to a
        // directory, so "a.b/c"), gives "".
        return (lastIndexOf3 < 0 || lastIndexOf3 < lastIndexOf || lastIndexOf3 < lastIndexOf2) ? "" : str.substring(lastIndexOf3 + 1);
    }
}
