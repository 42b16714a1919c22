/*
 * Stateless cloneable model whose clone narrows the return type of Object.clone.
 */
package com.pelnevel.premium.plugin.models;

public class TrackerModel implements Cloneable {

    @Override
    protected TrackerModel clone() throws CloneNotSupportedException {
        return (TrackerModel) super.clone();
    }
}
