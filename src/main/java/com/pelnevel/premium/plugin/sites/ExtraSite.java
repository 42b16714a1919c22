package com.pelnevel.premium.plugin.sites;

import com.pelnevel.premium.plugin.common.ExtractionException;
import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.models.ExtractError;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.PageContext;

/**
 * Holds a place in the site order; it claims no URL.
 */
public class ExtraSite extends AbstractSite {

    public ExtraSite() {
        super(null, null, null);
    }

    @Override
    public ExtractResult extract(PageContext pageContext, PartialResultListener listener) throws Exception {
        throw new ExtractionException(ExtractError.NOT_SUPPORTED);
    }
}
