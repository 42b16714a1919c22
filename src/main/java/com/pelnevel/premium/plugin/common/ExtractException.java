/*
 * Checked exception with a numeric error code that is prefixed to its message, plus an optional
 * SiteExtractLog and an extra text that toString appends. For example, code 3 with "timeout" gives
 * the message "[3] timeout".
 */
package com.pelnevel.premium.plugin.common;

import androidx.annotation.Keep;

import com.pelnevel.premium.plugin.interfaces.IExtractException;

@Keep
public class ExtractException extends Exception implements IExtractException {
    /**
     * Codes are stored in code and formatted into the message. ERR_UNKNOWN is what the constructor
     * taking only an Exception uses.
     */
    public static final int ERR_UNKNOWN = 0;
    public static final int ERR_INVALID_URL = 1;
    public static final int ERR_UNSUPPORTED_ENCODING = 2;
    public static final int ERR_NETWORK = 3;
    public static final int ERR_DOWNLOAD_HTML = 4;
    public static final int ERR_INVALID_HTML = 5;
    public static final int ERR_PARSE = 6;
    public static final int ERR_DECIPHER = 7;
    public static final int ERR_SERVER = 8;
    public static final int ERR_JSON_EXCEPTION = 9;
    public static final int ERR_NOT_PLAYABLE = 10;
    public static final int ERR_VIDEO_STRICT = 11;
    public static final int ERR_NO_VIDEO = 12;
    public static final int ERR_EXTRACTOR_STRATEGY = 13;
    public static final int ERR_IOException = 14;
    public static final int ERR_YOUTUBE_DOWNLOAD_HOST_PAGE = 15;
    public static final int ERR_DISABLE_RETRY = 16;
    public static final int ERR_HLS_LIVE_STREAM = 17;
    private final int code;
    private SiteExtractLog extractLog;
    private String extraMsg;

    public ExtractException(int code, String msg) {
        super("[" + code + "] " + msg);

        this.code = code;
    }

    public ExtractException(int code, Exception e) {
        // With a cause, the message is only "[code] " and the detail is reached through
        // getCause().
        super("[" + code + "] ", e);

        this.code = code;
    }

    public ExtractException(Exception e) {
        this(ERR_UNKNOWN, e);
    }

    public int getErrorCode() {
        return this.code;
    }

    public SiteExtractLog getSiteExtractLog() {
        return this.extractLog;
    }

    /**
     * log may be null; setSiteExtractLog can attach one later.
     */
    public ExtractException(int code, String msg, SiteExtractLog log) {
        this(code, msg);
        this.extractLog = log;
    }

    public ExtractException(int code, Exception e, SiteExtractLog log) {
        this(code, e);
        this.extractLog = log;
    }

    public void setSiteExtractLog(SiteExtractLog log) {
        this.extractLog = log;
    }

    public void setExtraMsg(String msg) {
        this.extraMsg = msg;
    }

    @Override
    public String toString() {
        // Without setExtraMsg this prints "extra:null".
        return super.toString() + " extra:" + this.extraMsg;
    }
}
