package com.pelnevel.premium.plugin.interfaces;

import com.pelnevel.premium.plugin.common.SiteExtractLog;

/**
 * An extraction failure that may carry the diagnostic log of the site.
 */
public interface IExtractException {
    SiteExtractLog getSiteExtractLog();
}
