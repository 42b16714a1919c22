package com.pelnevel.premium.plugin.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnicodeUtils {
    // \\uXXXX, \\/ or a CSS escape: backslash, 1-6 hex digits and one optional space
    // ("https\\3a //" is "https://").
    private static final Pattern ESCAPE_PATTERN =
            Pattern.compile("\\\\u([0-9a-fA-F]{4})|\\\\/|\\\\([0-9a-fA-F]{1,6}) ?");

    public static String decodeEscapes(String str) {
        if (str == null || str.indexOf('\\') < 0) {
            return str;
        }
        Matcher matcher = ESCAPE_PATTERN.matcher(str);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        while (matcher.find()) {
            sb.append(str, last, matcher.start());
            String hex = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            if (hex == null) {
                sb.append('/');
            } else {
                int codePoint = Integer.parseInt(hex, 16);
                sb.appendCodePoint(codePoint > Character.MAX_CODE_POINT ? 0xFFFD : codePoint);
            }
            last = matcher.end();
        }
        sb.append(str, last, str.length());
        return sb.toString();
    }
}
