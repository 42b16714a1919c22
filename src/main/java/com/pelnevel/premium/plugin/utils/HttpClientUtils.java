package com.pelnevel.premium.plugin.utils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

import app.http.Header;
import app.http.HttpRequest;
import app.http.HttpResponse;
import com.pelnevel.premium.plugin.common.HttpException;
import com.pelnevel.premium.plugin.common.SiteExtractLog;
import com.pelnevel.premium.plugin.common.UrlConnectionHttpClient;
import com.pelnevel.premium.plugin.interfaces.PartialResultListener;
import com.pelnevel.premium.plugin.models.PageContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GET helpers over UrlConnectionHttpClient; a status outside 200..399 throws HttpException with
 * that code.
 */
public class HttpClientUtils {
    // Watch pages are larger than HttpRequest's 1 MiB default.
    private static final int MAX_BODY_SIZE = 16 * 1024 * 1024;

    public static HttpResponse get(String url, Map<String, String> headers, String proxyGroup) throws IOException {
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setProxyGroup(proxyGroup);
        request.setMaxBodySize(MAX_BODY_SIZE);
        if (headers != null) {
            List<Header> list = new ArrayList<>();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getValue() != null) {
                    list.add(new Header(entry.getKey(), entry.getValue()));
                }
            }
            request.addHeaders(list);
        }
        return new UrlConnectionHttpClient().execute(request);
    }

    public static String fetchPage(String url, Map<String, String> headers) throws IOException {
        return get(url, headers, null).getBody();
    }

    public static String fetchPage(String url, String userAgent, String cookie) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", userAgent);
        headers.put("Cookie", cookie);
        return fetchPage(url, headers);
    }

    public static String fetch(String url, String userAgent) throws IOException {
        return fetchPage(url, userAgent, null);
    }

    /**
     * Fetches the page's url; the extras "cookie" and "userAgent" win over the given user agent.
     */
    public static String fetchPage(PageContext page, String userAgent, SiteExtractLog log) throws IOException {
        String url = page.getUrl();
        String cookie = page.getExtraString("cookie");
        String ua = page.getExtraString("userAgent");
        if (TextUtils.isEmpty(ua)) {
            ua = userAgent;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", ua);
        headers.put("Cookie", cookie);
        if (log != null) {
            log.putInfo(SiteExtractLog.INFO_URL, url);
            log.putInfo(SiteExtractLog.INFO_COOKIE, cookie);
            log.putInfo(SiteExtractLog.INFO_USER_AGENT, ua);
        }
        try {
            HttpResponse response = get(url, headers, null);
            if (log != null) {
                log.putInfo(SiteExtractLog.INFO_HTTP_CODE, response.getStatusCode());
                StringBuilder head = new StringBuilder();
                for (Header h : response.getHeaders()) {
                    head.append(h.getName()).append(": ").append(h.getValue()).append('\n');
                }
                log.putInfo(SiteExtractLog.INFO_HEAD, head.toString());
            }
            return response.getBody();
        } catch (HttpException e) {
            if (log != null) {
                log.putInfo(SiteExtractLog.INFO_HTTP_CODE, e.getStatusCode());
            }
            throw e;
        }
    }

    public static String fetchPage(PageContext page, String userAgent, SiteExtractLog log, PartialResultListener listener) throws IOException {
        return fetchPage(page, userAgent, log);
    }

    public static String getCookies(String url, Context context) {
        return getCookies(url);
    }

    public static String getCookies(String url, PartialResultListener listener) {
        return getCookies(url);
    }

    private static String getCookies(String url) {
        try {
            return CookieManager.getInstance().getCookie(url);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Splits "k=v; k2=v2" into a map; a part without '=' maps to the empty string.
     */
    public static Map<String, String> parseCookies(String cookies) {
        Map<String, String> map = new HashMap<>();
        if (TextUtils.isEmpty(cookies)) {
            return map;
        }
        for (String part : cookies.split(";")) {
            String pair = part.trim();
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            if (i < 0) {
                map.put(pair, "");
            } else {
                map.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
            }
        }
        return map;
    }
}
