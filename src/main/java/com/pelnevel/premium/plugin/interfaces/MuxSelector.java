/*
 * Decides whether a format needs muxing and which listed audio format to pair with it.
 */
package com.pelnevel.premium.plugin.interfaces;

import com.pelnevel.premium.plugin.models.Format;

import java.util.List;

public interface MuxSelector {
    Format getMuxAudioFormat(Format format, List<Format> audioFormats);

    boolean isFormatNeedMux(Format format);
}
