package com.pelnevel.premium.plugin.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

/**
 * File extensions and media kinds of mime types.
 */
public class MimeUtil {
    public enum MediaType {
        VIDEO, AUDIO, OTHER
    }

    /**
     * Null for a null or unknown mime type.
     */
    public static String getExtensionFromMime(String mime) {
        if (TextUtils.isEmpty(mime)) {
            return null;
        }
        switch (mime) {
            case "video/mp4":
            case "audio/mp4":
                return "mp4";
            case "video/webm":
            case "audio/webm":
                return "webm";
            case "video/m4v":
                return "m4v";
            case "audio/mp3":
                return "mp3";
            case "audio/m4a":
                return "m4a";
            default:
                return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        }
    }

    public static MediaType getMediaType(String mime) {
        if (mime == null) {
            return MediaType.OTHER;
        }
        if (mime.startsWith("video/")) {
            return MediaType.VIDEO;
        }
        if (mime.startsWith("audio/")) {
            return MediaType.AUDIO;
        }
        return MediaType.OTHER;
    }
}
