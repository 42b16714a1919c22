package app.extractor;

import java.util.regex.Pattern;

public class SourceKeys extends SiteFilter {
    private static final String[] qualities = new String[]{"720p", "480p", "360p"};

    private static final Pattern SHORT_TIKTOK_PATTERN = Pattern.compile("/video\\?id=(\\d+).*");
    private static final Pattern REAL_TIKTOK_PATTERN = Pattern.compile("/video\\?sourceKey=(.*)&videoId=(\\d+).*");

    /**
     * Maps a "site-rest" key to a path prefix: instagram becomes "ins-", youtube "ytb-", alvatix
     * and ugc drop the prefix; keys without "-" or with other prefixes come back unchanged.
     */
    public static String matchesHost(String sourceKey) {
        if (sourceKey == null) {
            throw new RuntimeException("sourceKey is null");
        }
        // Limit 2 splits only at the first dash, so "ugc-a-b" gives "a-b".
        String[] split = sourceKey.split("-", 2);
        if (split.length < 2) {
            return sourceKey;
        }
        if ("instagram".equals(split[0])) {
            return "ins-" + split[1];
        } else if ("youtube".equals(split[0])) {
            return "ytb-" + split[1];
        } else if ("alvatix".equals(split[0])) {
            return split[1];
        } else if ("ugc".equals(split[0])) {
            return split[1];
        } else {
            return sourceKey;
        }
    }

    protected SourceKeys() {
        super(null, (String[]) null);
    }
}
