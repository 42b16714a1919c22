/*
 * Logs an extraction failure at debug level with only an error code. The code comes from an
 * ExtractException, or is 0 for any other throwable or null; the other parameters are not read.
 */
package com.pelnevel.premium.plugin;

import android.util.Log;

import com.pelnevel.premium.plugin.common.ExtractException;

public class ExtractFailureLogger {

    public static void logExtractFailure(String site, String top, String url, long duration, String extra, Throwable exception) {
        int code = 0;
        if (exception instanceof ExtractException) {
            code = ((ExtractException) exception).getErrorCode();
        }
        Log.d("error", "logExtractFail: " + code);
    }
}
