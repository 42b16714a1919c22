package com.pelnevel.premium.plugin.interfaces;

import com.pelnevel.premium.plugin.models.ExtractResult;

/**
 * Receives intermediate results before extract returns.
 */
public interface PartialResultListener {
    void onPartialResult(ExtractResult extractResult);
}
