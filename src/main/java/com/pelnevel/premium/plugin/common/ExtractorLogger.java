package com.pelnevel.premium.plugin.common;

import android.util.Log;

import app.LogLevel;
import app.Logger;

/**
 * Forwards extractor logs to Android Log under the tag "extractor"; any unrecognised level goes to
 * wtf.
 */
public class ExtractorLogger implements Logger {
    @Override
    public void log(LogLevel logLevel, String message, Throwable e) {
        if (logLevel == LogLevel.DEBUG) {
            Log.d("extractor", message, e);
        } else if (logLevel == LogLevel.INFO) {
            Log.i("extractor", message, e);
        } else if (logLevel == LogLevel.WARN) {
            Log.w("extractor", message, e);
        } else if (logLevel == LogLevel.ERROR) {
            Log.e("extractor", message, e);
        } else {
            Log.wtf("extractor", message, e);
        }
    }
}
