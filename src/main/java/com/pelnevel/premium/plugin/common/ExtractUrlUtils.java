/*
 * Reads and removes query parameters of URL strings through android.net.Uri.
 */
package com.pelnevel.premium.plugin.common;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Set;

public class ExtractUrlUtils {
    /**
     * Returns null when the parameter is absent.
     */
    public static String getExtractFrom(Uri url) {
        return url.getQueryParameter("extract_from");
    }

    public static String getExtractFrom(String url) {
        return getExtractFrom(Uri.parse(url));
    }

    /**
     * Rebuilds the query without key; an empty url or key returns url unchanged. Only the first
     * value of a repeated parameter is kept, so "?a=1&b=2&a=3" with key b gives "?a=1".
     */
    public static String removeQueryParam(String url, String key) {
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(key)) {
            Uri inputUri = Uri.parse(url);

            Uri.Builder ub = inputUri.buildUpon().clearQuery();

            Set<String> queryParameters = inputUri.getQueryParameterNames();
            for (String param : queryParameters) {
                if (param.equals(key)) {
                    continue;
                }

                String queryParam = inputUri.getQueryParameter(param);
                ub.appendQueryParameter(param, queryParam);
            }

            url = ub.build().toString();
        }

        return url;
    }
}
