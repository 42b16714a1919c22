package com.pelnevel.premium.plugin.sites;

import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.sites.inject.SiteInjectCode;

public class IndiaMovieProExtractor extends AbstractSite {

    private static final String[] hosts = new String[] {"www.indianmoviepro.com"};
    private static final String[] urlPatterns = new String[] {".*\\.html"};

    public IndiaMovieProExtractor() {
    	super(SiteInjectCode.INDIAMOVIEPRO, hosts, urlPatterns);
    }

    @Override
    public ExtractResult extract(PageContext  pageContext, PartialResultListener listener) throws Exception {
    	// Callers get no ExtractResult from this method, so it produces no formats for these
    	// pages.
    	return null;
    }
}
