/*
 * Null-safe string checks and UTF-8 encoding: null counts as both empty and blank, and getBytes
 * maps null to null.
 */
package app.extractor.util;

import java.nio.charset.Charset;

public class StringUtils {
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public static byte[] getBytes(String str) {
        return getBytes(str, UTF8_CHARSET);
    }

    /**
     * Blank means null, empty, or made only of characters Character.isWhitespace accepts, so " \t"
     * is blank and " a " is not.
     */
    public static boolean isBlank(String cs) {
        if (isEmpty(cs)) {
            return true;
        }
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmpty(String obj) {
        return obj == null || obj.isEmpty();
    }

    public static boolean isNotBlank(String obj) {
        return !isBlank(obj);
    }

    public static boolean isNotEmpty(String obj) {
        return !isEmpty(obj);
    }

    public static byte[] getBytes(String str, Charset charset) {
        return str == null ? null : str.getBytes(charset);
    }

    /**
     * Only null is replaced; an empty string is returned as is.
     */
    public static String defaultIfNull(String str, String defaultStr) {
        return str == null ? defaultStr : str;
    }
}
