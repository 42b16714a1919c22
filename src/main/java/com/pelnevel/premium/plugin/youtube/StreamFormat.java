package com.pelnevel.premium.plugin.youtube;

/**
 * One stream of a video: its itag's codec row plus the url and signature read from the page.
 */
public class StreamFormat {
    public String url;
    public String signature;
    public String signatureParam = "signature";
    public String type;
    public String clen;
    public int qualityId;
    public YoutubeCodec codec;
    private final String itag;

    private StreamFormat(String itag, YoutubeCodec codec) {
        this.itag = itag;
        this.codec = codec;
        this.qualityId = codec.getQualityId();
    }

    /**
     * Null for an itag YoutubeCodec does not know.
     */
    public static StreamFormat forItag(String itag, boolean cipherEnabled) {
        YoutubeCodec codec = YoutubeCodec.queryCodec(itag);
        if (codec == null) {
            return null;
        }
        return new StreamFormat(itag, codec);
    }

    public String getItag() {
        return itag;
    }

    /** The numeric itag, as the page names it. */
    public String getTag() {
        return itag;
    }

    public String getMime() {
        return codec.getMime();
    }
}
