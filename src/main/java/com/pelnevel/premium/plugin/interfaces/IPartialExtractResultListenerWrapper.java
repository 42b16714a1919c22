/*
 * String-based partial-result callback; ExtractorProxy parses each argument it receives as a JSON
 * ExtractResult.
 */
package com.pelnevel.premium.plugin.interfaces;

public interface IPartialExtractResultListenerWrapper {
   void onPartialExtractResultUpdated(String result);
}
