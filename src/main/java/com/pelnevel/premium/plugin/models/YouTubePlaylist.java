/*
 * Holds a list of playlist items and clones it deeply: clone copies the list and every
 * PlaylistItem, so the copy shares no item objects with the original.
 */
package com.pelnevel.premium.plugin.models;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlaylist implements Cloneable {

    private List<PlaylistItem> items;

    public void setItems(List<PlaylistItem> items) {
        this.items = items;
    }

    @Override
    protected YouTubePlaylist clone() throws CloneNotSupportedException {
        YouTubePlaylist clone = (YouTubePlaylist) super.clone();

        // A null list stays null in the clone through the shallow copy from super.clone.
        if (items != null) {
            List<PlaylistItem> replacement = new ArrayList<>();
            for (PlaylistItem item : items) {
                replacement.add(item.clone());
            }

            clone.setItems(replacement);
        }
        return clone;
    }
}
