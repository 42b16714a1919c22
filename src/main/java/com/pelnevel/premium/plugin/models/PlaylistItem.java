/*
 * Stateless cloneable playlist entry; YouTubePlaylist clones each one it holds.
 */
package com.pelnevel.premium.plugin.models;

public class PlaylistItem implements Cloneable{

    @Override
    protected PlaylistItem clone() throws CloneNotSupportedException {
        return (PlaylistItem) super.clone();
    }
}
