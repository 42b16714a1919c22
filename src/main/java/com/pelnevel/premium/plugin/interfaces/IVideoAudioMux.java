package com.pelnevel.premium.plugin.interfaces;

/**
 * The plugin's mux selection as MuxSelectorProxy calls it: formats cross as JSON text.
 */
public interface IVideoAudioMux {
    String getMuxAudioFormat(String videoFormatJson, String audioFormatsJsonArray);

    Boolean isFormatNeedMux(String videoFormatJson);
}
