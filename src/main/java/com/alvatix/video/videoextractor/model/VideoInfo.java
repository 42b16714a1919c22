/*
 * Serializable result for one video, holding title, thumbnail, duration, view count, meta key and
 * its list of DownloadInfo formats.
 */
package com.alvatix.video.videoextractor.model;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Data;

@Data
public class VideoInfo implements Serializable {
    private static final long serialVersionUID = -5919173235661947305L;
    private String title, thumbnail;
    private int duration;
    /**
     * Defaults to 86400, which is one day in seconds.
     */
    private int expires = (int) TimeUnit.DAYS.toSeconds(1);
    private String metaKey;
    private int viewCount;
    private List<DownloadInfo> downloadInfoList;
}
