package com.pelnevel.premium.plugin.tags;

import android.text.TextUtils;

/**
 * 定义format-tag常量
 */
public class FormatTags {
    //add fb_ prefix to tag only when has not a prefix
    public static String addFbPrefix(String tag) {
        // Null and empty strings are returned unchanged. "720p" becomes "fb_720p", and "fb_720p"
        // stays as it is.
        return TextUtils.isEmpty(tag) || tag.startsWith("fb_") ? tag : "fb_" + tag;
    }

    /**
     * Exact, case-sensitive match against the AudioTag tags. Null gives false.
     */
    public static boolean isAudioTag(String tag) {
        for (AudioTag audioTag : AudioTag.values()) {
            if (audioTag.tag.equals(tag)) return true;
        }
        return false;
    }

    //whether this format need muxing
    public static boolean isMuxNeeded(String tag) {
        if(null == tag) return false;
        if (!tag.startsWith("fb_") || isAudioTag(tag)) return false;
        VideoQuality quality = VideoQuality.fromTag(tag);
        if (null != quality) return quality.isEnabled();
        return true;
    }

    public static boolean isFbTag(String tag) {
        return !TextUtils.isEmpty(tag) && tag.startsWith("fb_");
    }

    /**
     * Every quality is currently enabled, so isMuxNeeded is true for all of them.
     */
    public enum VideoQuality {
        FB_144P("fb_144p", true),
        FB_240P("fb_240p", true),
        FB_360P("fb_360p", true),
        FB_480P("fb_480p", true),
        FB_720P("fb_720p", true),
        FB_1080P("fb_1080p", true);

        private String tag;
        private boolean enabled;

        VideoQuality(String tag, boolean enabled) {
            this.tag = tag;
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Exact match on the tag. Returns null for unknown tags or null.
         */
        public static VideoQuality fromTag(String tag) {
            for (VideoQuality quality : values()) {
                if (!quality.tag.equals(tag)) continue;
                return quality;
            }
            return null;
        }
    }

    public enum AudioTag {
        MP3("fb_mp3", "audio/mp3"),
        M4a("fb_m4a", "audio/m4a"),
        Mp4("fb_mp4", "audio/mp4"),
        WebM("fb_webm", "audio/webm");

        private String tag;
        private String mime;

        AudioTag(String tag, String mime) {
            this.tag = tag;
            this.mime = mime;
        }

        /**
         * Returns null when no audio tag has this exact mime.
         */
        public static String getTagForMime(String mime) {
            for (AudioTag audioTag : values()) {
                if (!audioTag.mime.equals(mime)) continue;
                return audioTag.tag;
            }
            return null;
        }
    }
}
