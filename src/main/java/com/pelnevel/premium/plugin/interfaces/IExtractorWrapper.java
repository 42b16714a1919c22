package com.pelnevel.premium.plugin.interfaces;

/**
 * The plugin's extractor as ExtractorProxy calls it: page contexts and results cross as JSON text.
 */
public interface IExtractorWrapper {
    String extract(String pageContextJson, Object partialResultCallback) throws Exception;

    String getInjectionCode(String url) throws Exception;

    Boolean hostMatches(String url);

    Boolean isJavaScriptControlled(String url);

    Boolean isUrlSupported(String url);

    Boolean test(String url);
}
