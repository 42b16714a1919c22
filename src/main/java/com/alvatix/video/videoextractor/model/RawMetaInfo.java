/*
 * Mutable, non-serializable metadata record for title, thumbnail, duration, format extension,
 * alias and size.
 */
package com.alvatix.video.videoextractor.model;

import lombok.Data;

@Data
public class RawMetaInfo {

    private String title, thumbnail;
    private int duration;
    private String formatExt;
    private String formatAlias;
    private long size;
}
