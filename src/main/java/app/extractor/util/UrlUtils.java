package app.extractor.util;

import java.io.CharArrayWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.BitSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {
    private static final Charset UTF8_CHARSET;
    private static final Pattern URL_PATTERN;
    private static BitSet SAFE_CHARS;

    static {
        int i;
        UTF8_CHARSET = Charset.forName("UTF8");
        URL_PATTERN = Pattern.compile("^(?:(\\w+):/)?/?([^/]*?([\\w-]+\\.?[\\w-]+))(/.*|$)");
        // Indexed by char value; any character at or above 256 falls outside the bits, reads as
        // false and is therefore escaped.
        SAFE_CHARS = new BitSet(256);
        for (i = 97; i <= 122; i++) {
            SAFE_CHARS.set(i);
        }
        for (i = 65; i <= 90; i++) {
            SAFE_CHARS.set(i);
        }
        for (i = 48; i <= 57; i++) {
            SAFE_CHARS.set(i);
        }
        SAFE_CHARS.set(43);
        SAFE_CHARS.set(45);
        SAFE_CHARS.set(95);
        SAFE_CHARS.set(46);
        SAFE_CHARS.set(42);
        SAFE_CHARS.set(40);
        SAFE_CHARS.set(41);
        SAFE_CHARS.set(47);
        SAFE_CHARS.set(58);
    }

    /**
     * Adds a default scheme when missing and escapes the path, query and fragment.
     */
    public static String normalizeUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        StringBuilder result = new StringBuilder();
        int index = 0;
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            result.append("http://");
            if (url.startsWith("//")) {
                index = 2;
            }
        } else {
            schemeEnd += 3;
            result.append(url, 0, schemeEnd);
            index = schemeEnd;
        }
        // The host runs to the first '/' or '?' after the scheme and is copied without escaping.
        int pathEnd = url.indexOf('/', index);
        int queryMark = url.indexOf('?', index);
        if (queryMark >= 0 && (pathEnd < 0 || queryMark < pathEnd)) {
            pathEnd = queryMark;
        }
        if (pathEnd < 0) {
            pathEnd = url.length();
        }
        result.append(url, index, pathEnd);
        int pathStart = pathEnd + 1;
        if (pathStart < url.length()) {
            int fragmentStart = url.indexOf('#', pathStart);
            if (fragmentStart < 0) {
                fragmentStart = url.length();
            }
            // The first '?' ends the host or the path; a '?' after '#' belongs to the fragment.
            int queryStart = url.indexOf('?');
            if ((queryStart > fragmentStart) || (queryStart < 0)) {
                queryStart = fragmentStart;
            }
            appendPath(result, url, pathStart, queryStart);
            appendQuery(result, url, queryStart, fragmentStart);
            if (fragmentStart < url.length()) {
                result.append('#');
                appendEscaped(result, url, fragmentStart + 1, url.length());
            }
        }
        return result.toString();
    }

    // Percent-encodes the UTF-8 bytes of the run of unsafe characters starting at index; returns the run length.
    private static int encodeChars(StringBuilder builder, String in, int index, int end) {
        CharArrayWriter writer = new CharArrayWriter();
        int start = index;
        while (index < end) {
            char currChar = in.charAt(index);
            // Taking the whole unsafe run at once keeps both halves of a surrogate pair in one
            // UTF-8 sequence.
            if ((currChar == '%') || (SAFE_CHARS.get(currChar))) {
                break;
            }
            writer.write(currChar);
            index += 1;
        }
        writer.flush();
        byte[] bytes = writer.toString().getBytes(UTF8_CHARSET);
        int i = 0;
        while (i < bytes.length) {
            builder.append('%');
            // Precedence gives (b >> 4) & 0xF; the mask drops the sign bits a negative byte gains
            // when widened, so é, bytes 0xC3 0xA9, becomes %c3%a9 in lowercase hex.
            builder.append("0123456789abcdef".charAt(bytes[i] >> 4 & 0xF));
            builder.append("0123456789abcdef".charAt(bytes[i] & 0xF));
            i += 1;
        }
        return index - start;
    }

    /**
     * Writes each segment as '/' plus its escaped text; an empty segment still writes '/', so a//b
     * keeps both slashes.
     */
    private static void appendPath(StringBuilder result, String url, int index, int end) {
        int nextIndex;
        while (index < end) {
            nextIndex = url.indexOf('/', index);
            if ((nextIndex < 0) || (nextIndex > end)) {
                nextIndex = end;
            }
            result.append('/');
            appendEscaped(result, url, index, nextIndex);
            index = nextIndex + 1;
        }
    }

    /**
     * index is the '?' position, or the fragment start when there is no query, and then the loop
     * never runs. Pairs split at '&' and at their first '=', with key and value escaped apart; the
     * first pair gets '?', the rest '&'.
     */
    private static void appendQuery(StringBuilder result, String url, int index, int end) {
        int nextIndex = index + 1;
        int qStart = nextIndex;
        while (nextIndex < end) {
            int equalsIndex;
            index = url.indexOf('&', nextIndex);
            if ((index < 0) || (index > end)) {
                index = end;
            }
            equalsIndex = url.indexOf('=', nextIndex);
            if (equalsIndex > index) {
                equalsIndex = -1;
            }
            if (nextIndex == qStart) {
                result.append('?');
            } else {
                result.append('&');
            }
            if (equalsIndex >= 0) {
                appendEscaped(result, url, nextIndex, equalsIndex);
                result.append('=');
                appendEscaped(result, url, equalsIndex + 1, index);
            } else {
                appendEscaped(result, url, nextIndex, index);
            }
            nextIndex = index + 1;
        }
    }

    public static String getPath(String url) {
        Matcher matcher = URL_PATTERN.matcher(url);
        return matcher.matches() ? matcher.group(4) : null;
    }

    /**
     * Empty or null input gives ""; URLDecoder also turns '+' into a space.
     */
    public static String decodeUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return "";
        }
        String result = null;
        try {
            result = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    public static String getHost(String url) {
        if (url != null) {
            Matcher matcher = URL_PATTERN.matcher(url);
            if (matcher.matches()) {
                return matcher.group(2);
            }
            return null;
        }
        return null;
    }

    /**
     * Copies safe characters, turns a backslash into '/', keeps a valid %XX escape with its
     * original case and writes %25 for a stray '%'.
     */
    private static void appendEscaped(StringBuilder builder, String in, int index, int end) {
        int nextIndex = index;
        while (nextIndex < end) {
            char currChar = in.charAt(nextIndex);
            if (SAFE_CHARS.get(currChar)) {
                builder.append(currChar);
            } else if (currChar == '\\') {
                builder.append('/');
            } else if (currChar == '%') {
                if (nextIndex + 2 < in.length()
                        && (Character.digit(in.charAt(nextIndex + 1), 16) != -1)
                        && (Character.digit(in.charAt(nextIndex + 2), 16) != -1)) {
                    char firstChar = in.charAt(nextIndex + 1);
                    char secondChar = in.charAt(nextIndex + 2);
                    builder.append('%');
                    builder.append(firstChar);
                    builder.append(secondChar);
                    nextIndex += 2;
                } else {
                    builder.append("%25");
                }
            } else {
                // This branch only sees an unsafe character that is neither '%' nor a backslash,
                // so encodeChars consumes at least one and the loop advances; -1 offsets the
                // increment below.
                nextIndex += encodeChars(builder, in, nextIndex, end) - 1;
            }
            nextIndex += 1;
        }
    }

    public static String getPathAndQuery(URI source) {
        String query = source.getRawQuery();
        return query != null ? source.getRawPath() + "?" + source.getRawQuery() : source.getRawPath();
    }

    public static String resolveUrl(String baseUrl, String href) {
        try {
            return new URL(new URL(baseUrl), href).toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
