package com.pelnevel.premium.plugin.youtube;

/**
 * The last player script url a page named, for pages that name none.
 */
public class PlayerUrlCache {
    private volatile String playerUrl;

    public String getPlayerUrl() {
        return playerUrl;
    }

    public void setPlayerUrl(String url) {
        playerUrl = url;
    }
}
