/*
 * Checked exception classified by an ExtractError value instead of a numeric code, optionally
 * carrying a SiteExtractLog.
 */
package com.pelnevel.premium.plugin.common;

import androidx.annotation.Keep;

import com.pelnevel.premium.plugin.interfaces.IExtractException;
import com.pelnevel.premium.plugin.models.ExtractError;

@Keep
public class ExtractionException extends Exception implements IExtractException {

    private ExtractError error;

    private SiteExtractLog siteExtractLog;

    /**
     * With no message, getMessage() returns null.
     */
    public ExtractionException(ExtractError error) {
        this.error = error;
    }

    public ExtractionException(ExtractError error, String message) {
        super(message);
        this.error = error;
    }

    public ExtractionException(ExtractError error, String message, Exception ex) {
        super(message, ex);
        this.error = error;
    }


    public ExtractError getError() {
        return error;
    }

    /**
     * The log can be attached only through this constructor, since the class has no setter for it.
     */
    public ExtractionException(ExtractError error, String message, Exception ex, SiteExtractLog log) {
        this(error, message, ex);
        this.siteExtractLog = log;
    }

    public SiteExtractLog getSiteExtractLog() {
        return siteExtractLog;
    }
}
