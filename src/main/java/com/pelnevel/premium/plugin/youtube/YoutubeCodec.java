/*
 * Holds a table of media formats. Each entry pairs a numeric origin tag with an optional string
 * mock tag, a mime type, a display alias, a native-mux flag, a quality id, a codec id and a
 * recommended bitrate. Many origin tags appear twice: once on an entry with a mock tag and once on
 * an entry without. getTag exposes the mock tag when present and otherwise the number as text.
 * queryCodec, getMockCodec and getOriginCodec move between these forms, and the predicates
 * classify tags by prefix or by the mime they resolve to.
 */
package com.pelnevel.premium.plugin.youtube;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelnevel.premium.plugin.models.Format;

import java.util.Locale;

@Keep
public enum YoutubeCodec {
    /**
     * Arguments are: origin tag, mock tag (null for the plain entry), mime, alias, needNativeMux,
     * qualityId, codecId and recommended bitrate. Every lookup scans in declaration order and
     * returns the first match, so reordering entries changes results.
     */
    MP3_50K(249, "webm_youtube_webm_mp3_50k", "audio/mp3", "MP3 50K", false, 1, 1, 50),
    OPUS_50K(249, null, "audio/webm", "WEBM 50K", false, 1, 2, 50),
    MP3_70K(250, "webm_youtube_webm_mp3_70k", "audio/mp3", "MP3 70K", false, 2, 1, 70),
    OPUS_70K(250, null, "audio/webm", "WEBM 70K", false, 2, 2, 70),
    MP3_128K(140, "_youtube_mp3_128k", "audio/mp3", "MP3 128K", false, 3, 1, 128),
    M4A_128K(140, null, "audio/m4a", "M4A 128K", false, 3, 2, 128),
    MP4_128K_MOCK(171, "webm_youtube_webm_mp3_128k", "audio/mp3", "MP3 128K", false, 3, 3, 128),
    VORBIS_128K(171, null, "audio/webm", "WEBM 128K", false, 3, 4, 128),
    MP3_160K(251, "webm_youtube_webm_mp3_160k", "audio/mp3", "MP3 160K", false, 4, 1, 160),
    OPUS_160K(251, null, "audio/webm", "WEBM 160K", false, 4, 2, 160),
    MP3_256K(141, "_youtube_mp3_256k", "audio/mp3", "MP3 256K", false, 5, 1, 256),
    M4A_256K(141, null, "audio/m4a", "M4A 256K", false, 5, 2, 256),
    MP3_256K_MOCK(172, "webm_youtube_webm_mp3_256k", "audio/mp3", "MP3 256K", false, 5, 1, 256),
    VORBIS_256K(172, null, "audio/webm", "WEBM 256K", false, 5, 3, 256),
    GP3_144P(17, null, "video/mp4", "144P", false, 9, 1, 200),
    MP4_144P_MUX(160, "_youtube_hd_144p", "video/mp4", "144P", true, 9, 2, 200),
    M4V_144P_VIDEO_ONLY(160, null, "video/mp4", "144P", true, 9, 3, 200),
    GP3_180P(1800, null, "video/mp4", "180P", false, 10, 1, 250),
    GP3_240P(36, null, "video/mp4", "240P", false, 11, 1, 300),
    MP4_240P_MUX(133, "_youtube_hd_240p", "video/mp4", "240P", true, 11, 2, 300),
    M4V_240P_VIDEO_ONLY(133, null, "video/mp4", "240P", true, 11, 3, 300),
    MP4_360P(18, null, "video/mp4", "360P", false, 12, 1, 750),
    MP4_360P_MUX(134, "_youtube_hd_360p", "video/mp4", "360P", true, 12, 2, 750),
    M4V_360P_VIDEO_ONLY(134, null, "video/mp4", "360P", true, 12, 3, 750),
    MP4_480P(43, null, "video/mp4", "480P", false, 13, 1, 1000),
    MP4_480P_MUX(135, "_youtube_hd_480p", "video/mp4", "480P", true, 13, 2, 1000),
    M4V_480P_VIDEO_ONLY(135, null, "video/mp4", "480P", true, 13, 3, 1000),
    /**
     * Reuses MP4_480P_MUX's mock tag, so queryCodec and getOriginCodec reach MP4_480P_MUX for it
     * and never this entry.
     */
    MP4_480P_MUX_212(212, "_youtube_hd_480p", "video/mp4", "480P", true, 13, 4, 1000),
    M4V_480P_VIDEO_ONLY_212(212, null, "video/mp4", "480P", true, 13, 5, 1000),
    MP4_720P(22, null, "video/mp4", "720P HD", false, 14, 1, 2500),
    MP4_720P_MUX(136, "_youtube_hd_720p", "video/mp4", "720P HD", true, 14, 2, 2500),
    M4V_720P_VIDEO_ONLY(136, null, "video/mp4", "720P HD", true, 14, 3, 2500),
    MP4_720P_60FPS(298, "_youtube_hd_720p60fps", "video/mp4", "720P 60FPS", true, 15, 1, 3500),
    M4V_720P_60FPS_VIDEO_ONLY(298, null, "video/m4v", "720P 60FPS", true, 15, 2, 3500),
    WEBM_720P_60FPS_MUX(302, "_youtube_webm_720p60fps", "video/webm", "720P 60FPS", true, 15, 3, 3500),
    WEBM_720P_60FPS_VIDEO_ONLY(302, null, "video/webm", "720P 60FPS", true, 15, 4, 3500),
    MP4_1080P(137, "_youtube_hd_1080p", "video/mp4", "1080P HD", true, 16, 1, 4000),
    MP4_1080P_MUXED(37, null, "video/mp4", "1080P HD", false, 16, 2, 4000),
    M4V_1080P_VIDEO_ONLY(137, null, "video/m4v", "1080P HD", true, 16, 3, 4000),
    MP4_1080P_MUX(248, "_youtube_webm_1080p", "video/webm", "1080P HD", true, 16, 4, 4000),
    WEBM_1080P_VIDEO_ONLY(248, null, "video/webm", "1080P HD", true, 16, 5, 4000),
    MP4_1080P_60FPS(299, "_youtube_hd_1080p60fps", "video/mp4", "1080P 60FPS", true, 17, 109, 7500),
    M4V_1080P_60FPS_VIDEO_ONLY(299, null, "video/m4v", "1080P 60FPS", true, 17, 2, 7500),
    MP4_1080P_60FPS_MUX(303, "_youtube_webm_1080p60fps", "video/webm", "1080P 60FPS", true, 17, 3, 7500),
    WEBM_1080P_60FPS_VIDEO_ONLY(303, null, "video/webm", "1080P 60FPS", true, 17, 4, 7500),
    MP4_2K(264, "_youtube_hd_2k", "video/mp4", "2K HD", true, 200, 1, 10000),
    M4V_2K_VIDEO_ONLY(264, null, "video/m4v", "2K HD", true, 200, 2, 10000),
    MP4_2K_MUX(271, "_youtube_webm_2k", "video/webm", "2K HD", true, 200, 3, 10000),
    WEBM_2K_VIDEO_ONLY(271, null, "video/webm", "2K HD", true, 200, 4, 10000),
    MP4_2K_60FPS_MUX(308, "_youtube_webm_2k60fps", "video/webm", "2K 60FPS", true, 201, 1, 18000),
    WEBM_2K_60FPS_VIDEO_ONLY(308, null, "video/webm", "2K 60FPS", true, 201, 2, 18000),
    MP4_4K(266, "_youtube_hd_4k", "video/mp4", "4K HD", true, 400, 1, 25000),
    M4V_4K_VIDEO_ONLY(266, null, "video/m4v", "4K HD", true, 400, 2, 25000),
    MP4_4K_MUX(313, "_youtube_webm_4k", "video/webm", "4K HD", true, 400, 3, 25000),
    WEBM_4K_VIDEO_ONLY(313, null, "video/webm", "4K HD", true, 400, 4, 25000),
    MP4_4K_60FPS_MUX(315, "_youtube_webm_4k60fps", "video/webm", "4K 60FPS", true, 401, 1, 46000),
    WEBM_4K_60FPS_VIDEO_ONLY(315, null, "video/webm", "4K 60FPS", true, 401, 2, 46000),
    MP4_8K_VIDEO_MUX(272, "_youtube_webm_8k", "video/webm", "8K HD", true, 800, 1, 50000),
    WEBM_8K_VIDEO_ONLY(272, null, "video/webm", "8K HD", true, 800, 2, 50000),
    MP4_360P_VIMEO(8001, "360P - MP4", "video/mp4", "360P", false, 13, 1, 750),
    MP4_540P_VIMEO(8002, "540P - MP4", "video/mp4", "540P", false, 14, 1, 1500),
    MP4_720P_VIMEO(8003, "720P - MP4", "video/mp4", "720P HD", false, 15, 1, 2500),
    MP4_1080P_VIMEO(8004, "1080P - MP4", "video/mp4", "1080P HD", false, 16, 1, 4000),
    MP4_480P_INS(9043, "480P - MP4", "video/mp4", "480P", false, 13, 1, 600),
    /**
     * Shares its tag "540P - MP4" with MP4_540P_VIMEO, which is declared first, so tag lookups
     * return MP4_540P_VIMEO.
     */
    MP4_540P_MUSICALLY(10002, "540P - MP4", "video/mp4", "540P", false, 14, 1, 600),
    MP4_400P_FACEBOOK(20001, "MP4", "video/mp4", "MP4", false, 12, 1, 750);
    
    private final String alias;
    private final int codecId;
    private final boolean needNativeMux;
    private final int originTag;
    private final String mockTag;
    private final String mime;
    private final int qualityId;
    private final int recommendBitrate;

    private YoutubeCodec(int originTag, String mockTag, String mime, String alias, boolean needNativeMux, int qualityId, int codecId, int recommendBitrate) {
        this.originTag = originTag;
        this.mockTag = mockTag;
        this.mime = mime;
        this.alias = alias;
        this.qualityId = qualityId;
        this.codecId = codecId;
        this.needNativeMux = needNativeMux;
        this.recommendBitrate = recommendBitrate;
    }

    /**
     * Takes the subtype of the mime: "video/mp4" gives "mp4", a mime with no slash is returned
     * whole, and "video/" gives "video".
     */
    private static String getFormat(YoutubeCodec youtubeCodec) {
        String trim = youtubeCodec.mime.trim();
        if (TextUtils.isEmpty(trim)) {
            return "";
        }
        int indexOf = trim.indexOf("/");
        if (indexOf < 0) {
            return trim;
        }
        int i = indexOf + 1;
        return i == trim.length() ? trim.substring(0, indexOf) : trim.substring(i);
    }

    /**
     * Audio entries give their uppercased alias, so "140" gives "M4A 128K". Video entries give
     * subtype and alias with whitespace replaced by underscores, so "22" gives "MP4 720P_HD".
     * Unknown tags give "".
     */
    public static String getFormatAndRateStrByTag(String iTag) {
        YoutubeCodec codec = queryCodec(iTag);
        if (codec == null) {
            return "";
        }
        if (codec.isAudio()) {
            return codec.getAlias().toUpperCase();
        }
        return String.format(Locale.US, "%s %s", new Object[]{getFormat(codec), codec.getAlias().trim().replaceAll("\\s", "_")}).toUpperCase();
    }

    /**
     * Parses a numeric tag and returns the first entry with that origin and a mock tag. "140"
     * gives MP3_128K. "17" gives null because it has no mock entry, and a non-numeric tag also
     * gives null.
     */
    public static YoutubeCodec getMockCodec(String iTag) {
        int origionTag;
        try {
            origionTag = Integer.valueOf(iTag).intValue();
        } catch (Exception unused) {
            return null;
        }
        for (YoutubeCodec codec : YoutubeCodec.values()) {
            if (codec.originTag == origionTag && codec.mockTag != null) {
                return codec;
            }
        }
        return null;
    }

    public static int getMp3Bitrate(String str) {
        // Gives 128 only for "_youtube_mp3_128k". Any other input, including null, gives 256.
        return TextUtils.equals(str, MP3_128K.getTag())?128:256;
    }

    /**
     * Uses two passes: first find the origin tag of the entry carrying this mock tag, then return
     * the first entry with that origin and no mock tag. "_youtube_mp3_128k" leads to 140 and then
     * M4A_128K. A null argument matches the first entry whose mock tag is null, which yields
     * OPUS_50K.
     */
    public static YoutubeCodec getOriginCodec(String mockTag) {
        int itagRaw = -1;
        for (YoutubeCodec codec : YoutubeCodec.values()) {
            if (TextUtils.equals(mockTag, codec.mockTag)) {
                itagRaw = codec.originTag;
                break;
            }
        }
        if (itagRaw < 0) {
            return null;
        }
        for (YoutubeCodec codec : YoutubeCodec.values()) {
            if (itagRaw == codec.originTag && codec.mockTag == null) {
                return codec;
            }
        }
        return null;
    }

    private static boolean isCodecWebMAudio(YoutubeCodec youtubeCodec) {
        return youtubeCodec != null && TextUtils.equals(youtubeCodec.getMime(), "audio/webm");
    }

    private static boolean isCodecWebMVideo(YoutubeCodec v) {
        return v != null && TextUtils.equals(v.getMime(), "video/webm");
    }

    public static boolean isM4aTag(String str) {
        // Compares against "140" and "141", the tags of the two plain M4A entries.
        return TextUtils.equals(M4A_128K.getTag(), str) || TextUtils.equals(M4A_256K.getTag(), str);
    }

    public static boolean isMp3Tag(String iTag) {
        return iTag != null && iTag.startsWith("_youtube_mp3_");
    }

    public static boolean isVideoAbove4k(String str) {
        // Case-insensitive prefix test on the string, so the alias "4K HD" passes and "2K HD" does
        // not.
        return !TextUtils.isEmpty(str) && (str.toUpperCase().startsWith("4K") || str.toUpperCase().startsWith("8K"));
    }

    public static boolean isWebM2Mp3Tag(String iTag) {
        return iTag != null && iTag.startsWith("webm_youtube_webm_mp3_");
    }

    public static boolean isWebMAudio(String str) {
        // Checks the tag's own entry first and then its origin entry. "webm_youtube_webm_mp3_50k"
        // is audio/mp3 itself, but its origin OPUS_50K is audio/webm, so the result is true.
        if (isCodecWebMAudio(queryCodec(str))) {
            return true;
        }
        return isCodecWebMAudio(getOriginCodec(str));
    }

    /**
     * The result depends on which of Format's own isAudio or isVideo answers true; a format that
     * is neither gives false.
     */
    public static boolean isWebMMedia(Format iFormat) {
        if (iFormat == null) {
            return false;
        }
        if (iFormat.isAudio()) {
            return isWebMAudio(iFormat.getTag());
        }
        if (iFormat.isVideo()) {
            return isWebMVideo(iFormat.getTag());
        }
        return false;
    }

    public static boolean isWebMVideo(String str) {
        // "_youtube_webm_1080p" resolves to MP4_1080P_MUX, whose mime is video/webm, so the direct
        // check already succeeds.
        if (isCodecWebMVideo(queryCodec(str))) {
            return true;
        }
        return isCodecWebMVideo(getOriginCodec(str));
    }

    public static boolean isYoutubeHDTag(String iTag) {
        return iTag != null && iTag.startsWith("_youtube_hd_");
    }

    public static boolean isYoutubeWebMTag(String iTag) {
        return iTag != null && iTag.startsWith("_youtube_webm_");
    }

    public static YoutubeCodec queryCodec(String iTag) {
        // A linear scan over getTag. Since getTag never returns null, a null iTag matches nothing
        // and yields null.
        for (YoutubeCodec youtubeCodec : YoutubeCodec.values()) {
            if (TextUtils.equals(iTag, youtubeCodec.getTag())) {
                return youtubeCodec;
            }
        }
        return null;
    }

    public String getAlias() {
        return this.alias;
    }

    public int getCodecId() {
        return this.codecId;
    }

    public String getMime() {
        return this.mime;
    }

    public int getOriginTag() {
        return this.originTag;
    }

    public int getQualityId() {
        return this.qualityId;
    }

    public int getRecommendBitrate() {
        return this.recommendBitrate;
    }

    public String getTag() {
        // The mock tag takes precedence: MP3_128K gives "_youtube_mp3_128k" and M4A_128K gives
        // "140".
        String str = this.mockTag;
        if (str != null) {
            return str;
        }
        return String.valueOf(this.originTag);
    }

    public boolean isAudio() {
        // Classifies by mime prefix alone, so every "audio/..." entry counts, including the MP3
        // entries.
        return this.mime.startsWith("audio");
    }

    public boolean isNeedNativeMux() {
        return this.needNativeMux;
    }

    /**
     * Compares the argument with each entry's alias, not its tag. "MP3 128K" gives 128 from the
     * first entry with that alias, and no match returns defaultValue.
     */
    public static int getMp3Bitrate(String iTag, int defaultValue) {
        for (YoutubeCodec codec : YoutubeCodec.values()) {
            if (TextUtils.equals(iTag, codec.getAlias())) {
                return codec.recommendBitrate;
            }
        }
        return defaultValue;
    }
}
