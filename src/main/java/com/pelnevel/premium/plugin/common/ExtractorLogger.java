/*
 * Forwards extractor error callbacks to the Android log under the tag "extractor", mapping each
 * LogLevel to the matching priority.
 */
package com.pelnevel.premium.plugin.common;

import android.util.Log;

import app.video.extractor.ExtractErrorListener;
import app.video.extractor.LogLevel;

public class ExtractorLogger implements ExtractErrorListener {
    @Override
    public void onError(LogLevel logLevel, String message, Throwable e) {
        if (logLevel == LogLevel.DEBUG) {
            Log.d("extractor", message, e);
        } else if (logLevel == LogLevel.INFO) {
            Log.i("extractor", message, e);
        } else if (logLevel == LogLevel.WARN) {
            Log.w("extractor", message, e);
        } else if (logLevel == LogLevel.ERROR) {
            Log.e("extractor", message, e);
        } else {
            // Any other level, including null, is logged with Log.wtf.
            Log.wtf("extractor", message, e);
        }
    }
}
