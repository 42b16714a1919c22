/*
 * Provides the shared matching and script-injection logic for site extractors, and subclasses
 * supply extract. The constructor compiles the host and URL regex arrays once. test() accepts a
 * URL only when hostMatches finds a pattern fitting the whole host and isUrlSupported finds one
 * fitting the whole path plus query. getInjectionCode turns the injection descriptor into a JSON
 * object with source, file and name, and isJavaScriptControlled reports whether that object
 * exists.
 */
package com.pelnevel.premium.plugin.sites;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnevel.premium.plugin.common.SiteExtractLog;
import com.pelnevel.premium.plugin.interfaces.ExtendedExtractor;
import com.pelnevel.premium.plugin.sites.inject.SiteInjectCode;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractSite implements ExtendedExtractor {
    /**
     * Null when the constructor received null, which makes hostMatches return false for every URL;
     * the same holds for urlPatterns and isUrlSupported.
     */
    private final Pattern[] hostPatterns;
    private final Pattern[] urlPatterns;
    private final SiteInjectCode siteInjectCode;
    protected SiteExtractLog extractLog = new SiteExtractLog();
    
    public AbstractSite(SiteInjectCode siteInjectCode, String[] hostPatterns, String[] urlPatterns) {
        this.siteInjectCode = siteInjectCode;
        this.hostPatterns = compileAll(hostPatterns);
        this.urlPatterns = compileAll(urlPatterns);
    }

    /**
     * Keeps array order and passes null through; an invalid expression makes Pattern.compile
     * throw, so the constructor fails.
     */
    private Pattern[] compileAll(String[] hostPatterns) {
        if (hostPatterns == null) {
            return null;
        }
        Pattern[] result = new Pattern[hostPatterns.length];
        for (int i = 0; i < hostPatterns.length; i++) {
            result[i] = Pattern.compile(hostPatterns[i]);
        }
        return result;
    }

    protected Pattern[] getHostPatterns() {
        return hostPatterns;
    }

    protected Pattern[] getUrlPatterns() {
        return urlPatterns;
    }

    @Override
    public boolean hostMatches(String url) {
        if (hostPatterns == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // A string without scheme and authority, such as "site.com/video/1", parses with no host
        // and is rejected.
        if (host == null) {
            return false;
        }
        for (Pattern pattern : hostPatterns) {
            // matches() needs the whole host to fit, so "(?:.*\\.)?ok\\.ru" accepts "ok.ru" and
            // "m.ok.ru" but not "ok.rux".
            if (pattern.matcher(host).matches()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isUrlSupported(String url) {
        if (urlPatterns == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (uri.getQuery() != null) {
            path += "?" + uri.getQuery();
        }
        for (Pattern pattern : urlPatterns) {
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean test(String url) {
        return hostMatches(url) && isUrlSupported(url);
    }

    /**
     * Produces {source, file, name} where file is "sites/<name>.js"; a JSONException is only
     * printed, leaving the object partly filled.
     */
    protected static JSONObject buildInjectionCodeResponse(SiteInjectCode injectCodeType) {
        JSONObject injectCodeResponse = new JSONObject();
        try {
            injectCodeResponse.put("source", injectCodeType.getSource());
            injectCodeResponse.put(
                    "file",
                    String.format("sites/%s.js", injectCodeType.getName()));
            injectCodeResponse.put("name", injectCodeType.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return injectCodeResponse;
    }

    /**
     * Returns the injection code description for this site, or null when the site has no
     * injection source.
     */
    @Override
    public JSONObject getInjectionCode(String url) throws Exception {
        SiteInjectCode siteInjectCode = this.siteInjectCode;
        // A null descriptor or an empty source yields null, which isJavaScriptControlled reads as
        // false.
        if (siteInjectCode != null && !TextUtils.isEmpty(siteInjectCode.getSource())) {
            return buildInjectionCodeResponse(this.siteInjectCode);
        }
        return null;
    }

    @Override
    public boolean isJavaScriptControlled(String url) {
        try {
            return getInjectionCode(url) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
