/*
 * Stateless cloneable model whose clone only narrows the return type.
 */
package com.pelnevel.premium.plugin.models;

public class YouTubePlaybackModel implements Cloneable {

    @Override
    protected YouTubePlaybackModel clone() throws CloneNotSupportedException {
        return (YouTubePlaybackModel) super.clone();
    }
}
