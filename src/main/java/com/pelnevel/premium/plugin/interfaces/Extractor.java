/*
 * Contract for page extraction: URL checks decide whether the extractor applies, getInjectionCode
 * returns a JSON object, and extract can report partial results through a listener.
 */
package com.pelnevel.premium.plugin.interfaces;

import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.PageContext;

import org.json.JSONObject;

public interface Extractor {
    ExtractResult extract(PageContext pageContext, PartialResultListener listener) throws Exception;

    JSONObject getInjectionCode(String pageUrl) throws Exception;

    boolean hostMatches(String pageUrl);

    boolean isJavaScriptControlled(String pageUrl);

    boolean isUrlSupported(String pageUrl);

    boolean test(String url);
}
