package com.pelnevel.premium.plugin.muxer;

import android.text.TextUtils;

import com.pelnevel.premium.plugin.interfaces.MuxFormatChecker;
import com.pelnevel.premium.plugin.models.Format;
import com.pelnevel.premium.plugin.youtube.YoutubeCodec;

import java.util.List;

public class YoutubeFormatMuxer implements MuxFormatChecker{
    @Override
    public boolean isFormatSupported(Format format) {
        return YoutubeCodec.queryCodec(format.getTag()) != null;
    }

    @Override
    public Format getMuxAudioFormat(Format videoFormat, List<Format> formats) {
        if (YoutubeCodec.isYoutubeWebMTag(videoFormat.getTag())) {
            Format webm = null;
            for (Format format : formats) {
                if (!(YoutubeCodec.isWebM2Mp3Tag(format.getTag()) || TextUtils.equals(format.getMime(),"audio/webm"))) continue;
                // A strict less-than comparison, so the first of equal-quality candidates is kept.
                if (webm == null || webm.getQuality() < format.getQuality()) webm = format;
            }
            return webm;
        } else if (YoutubeCodec.isYoutubeHDTag(videoFormat.getTag())) {
            Format m4a = null;
            for (Format format : formats) {
                if (!(TextUtils.equals(format.getTag(), YoutubeCodec.M4A_128K.getTag()) ||
                        TextUtils.equals(format.getTag(), YoutubeCodec.M4A_256K.getTag())))
                    continue;
                // The tags are compared as integers, so this assumes the M4A codec tags are
                // numeric strings. A non-numeric tag throws NumberFormatException.
                if (m4a == null ||
                        Integer.valueOf(m4a.getTag()).intValue() < Integer.valueOf(format.getTag()).intValue())
                    m4a = format;
            }
            return m4a;
        }
        return null;
    }

    @Override
    public boolean isFormatNeedMux(Format format) {
        YoutubeCodec codec = YoutubeCodec.queryCodec(format.getTag());
        // Unknown tags and audio codecs never need muxing.
        return null != codec &&  !codec.isAudio() && codec.isNeedNativeMux();
    }
}
