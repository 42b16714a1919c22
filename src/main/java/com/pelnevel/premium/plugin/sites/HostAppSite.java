/*
 * Matches a fixed set of host patterns, or any URL containing "needAlvatixJsBridge=true", so those
 * pages receive the ALVATIX injection code. test() is never true because isUrlSupported always
 * returns false, and extract always throws NOT_SUPPORTED.
 */
package com.pelnevel.premium.plugin.sites;

import android.text.TextUtils;

import com.pelnevel.premium.plugin.common.ExtractionException;
import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.models.ExtractError;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.sites.inject.SiteInjectCode;

/**
 * Matches the host app's own pages for script injection; extraction is not supported.
 */
public class HostAppSite extends AbstractSite {
    public HostAppSite() {
        // Each vendor pattern accepts the bare domain or any subdomain, and the last accepts hosts
        // made of "100.64.5." followed by digits. The ".*" URL pattern is never consulted because
        // isUrlSupported is overridden.
        super(SiteInjectCode.ALVATIX,
                new String[] {
                        "(?:.*\\.)?vendor-site1\\.example",
                        "(?:.*\\.)?vendor-site2\\.example",
                        "(?:.*\\.)?vendor-site3\\.example",
                        "(?:.*\\.)?vendor-site4\\.example",
                        "(?:.*\\.)?vendor-site5\\.example",
                        "(?:.*\\.)?vendor-site6\\.example",
                        "(?:.*\\.)?vendor-site7\\.example",
                        "(?:.*\\.)?vendor-site8\\.example",
                        "(?:.*\\.)?vendor-site9\\.example",
                        "(?:.*\\.)?vendor-site10\\.example",
                        "(?:.*\\.)?vendor-site11\\.example",
                        "(?:.*\\.)?vendor-site12\\.example",
                        "(?:.*\\.)?vendor-site13\\.example",
                        "(?:.*\\.)?vendor-site14\\.example",
                        "(?:.*\\.)?vendor-site15\\.example",
                        "100\\.64\\.5\\.\\d+",
                }, new String[] {".*"});
    }

    @Override
    public ExtractResult extract(PageContext pageContext, PartialResultListener listener) throws Exception {
        throw new ExtractionException(ExtractError.NOT_SUPPORTED);
    }

    @Override
    public boolean isUrlSupported(String url) {
        // Always false, so test() rejects every URL and this site only serves script injection.
        return false;
    }

    @Override
    public boolean hostMatches(String url) {
        // The marker is a plain substring test on the whole URL, so it also works in a query or
        // fragment and on hosts outside the list; null or empty URLs skip it.
        return super.hostMatches(url)
                || (!TextUtils.isEmpty(url) && url.contains("needAlvatixJsBridge=true"));
    }
}
