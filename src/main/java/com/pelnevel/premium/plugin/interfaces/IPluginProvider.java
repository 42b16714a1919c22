package com.pelnevel.premium.plugin.interfaces;

/**
 * Entry point of the plugin: the extractor and the muxer, reached by PluginProxy through
 * reflection.
 */
public interface IPluginProvider {
    IExtractorWrapper getExtractor();

    IVideoAudioMux getVideoAudioMux();
}
