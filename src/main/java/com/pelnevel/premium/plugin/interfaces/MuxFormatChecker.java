/*
 * Format checks for muxing: whether a format is supported, whether it needs muxing, and which
 * audio format to pair with it.
 */
package com.pelnevel.premium.plugin.interfaces;

import com.pelnevel.premium.plugin.models.Format;

import java.util.List;

public interface MuxFormatChecker {
    boolean isFormatSupported(Format format);

    Format getMuxAudioFormat(Format format, List<Format> audioFormats);

    boolean isFormatNeedMux(Format format);
}
