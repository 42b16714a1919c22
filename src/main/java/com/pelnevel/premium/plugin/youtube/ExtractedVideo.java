package com.pelnevel.premium.plugin.youtube;

import com.pelnevel.premium.plugin.models.VideoInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What one extraction pass found for a video: metadata, the streams read so far and the urls
 * (DASH manifests, get_video_info marker) still to be fetched.
 */
public class ExtractedVideo {
    public String videoId;
    public String title;
    public String thumbnailUrl;
    /** Seconds. */
    public long duration;
    /** Null until the first stream is added. */
    public List<StreamFormat> formats;
    public String jsUrl;
    public String sts;
    public Set<String> pendingUrls;
    public String artist;
    public String pageUrl;
    public String alertMessage;
    public boolean hasSignatures;
    public boolean unavailable;
    public VideoInfo.ExtractFrom extractFrom;

    public void addPendingUrl(String url) {
        if (url == null) {
            return;
        }
        if (pendingUrls == null) {
            pendingUrls = new HashSet<>();
        }
        pendingUrls.add(url);
    }
}
