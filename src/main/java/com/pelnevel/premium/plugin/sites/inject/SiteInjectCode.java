package com.pelnevel.premium.plugin.sites.inject;

/**
 * Injection script description per site: a source label and the script name, served to the page
 * side as sites/&lt;name&gt;.js. An empty source means the site injects nothing.
 */
public enum SiteInjectCode {
    ALVATIX("Alvatix", "alvatix"),
    TIKTOK("TikTok", "tiktok"),
    INDIAMOVIEPRO("IndiaMoviePro", "indiamoviepro"),
    OKRU("OK.ru", "okru"),
    LOCAL_BUNDLE("Local bundle", "local_bundle"),
    FACEBOOK("Facebook", "facebook");

    private final String source;
    private final String name;

    SiteInjectCode(String source, String name) {
        this.source = source;
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public String getName() {
        return name;
    }
}
