/*
 * Matches every URL on hosts fitting its single host pattern, since the ".*" URL pattern accepts
 * any path and query. test() therefore selects any such page and getInjectionCode supplies the
 * TIKTOK script, while extract always throws NOT_SUPPORTED.
 */
package com.pelnevel.premium.plugin.sites;

import com.pelnevel.premium.plugin.common.ExtractionException;
import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.models.ExtractError;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.sites.inject.SiteInjectCode;

public class TikTokSite extends AbstractSite {

    public TikTokSite() {
        super(SiteInjectCode.TIKTOK, // siteInjectCode
                new String[]{"(?:.*\\.)?tiktok\\.com"}, new String[]{".*",});
    }

    @Override
    public ExtractResult extract(PageContext pageContext, PartialResultListener listener) throws Exception {
        throw new ExtractionException(ExtractError.NOT_SUPPORTED);
    }
}
