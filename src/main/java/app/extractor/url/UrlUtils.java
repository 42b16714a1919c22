/*
 * Offers small URL helpers: one drops a query parameter from an Android Uri, and the others read a
 * host through java.net.URL.
 */
package app.extractor.url;

import android.net.Uri;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

public class UrlUtils {
    public static Uri removeQueryParam(Uri uri, String paramName) {
        if (!TextUtils.isEmpty(uri.toString()) && !TextUtils.isEmpty(paramName)) {
            Uri.Builder builder = uri.buildUpon();

            // The query is cleared and rebuilt from the remaining names, so every copy of
            // paramName is removed, and a name that appears several times is kept once with its
            // first value. An empty URI or parameter name returns the input unchanged.
            builder.clearQuery();
            Set<String> queryNames = uri.getQueryParameterNames();
            for (String name : queryNames) {
                if (name.equals(paramName)) {
                    continue;
                }
                builder.appendQueryParameter(name, uri.getQueryParameter(name));
            }
            uri = builder.build();
        }
        return uri;
    }

    public static String getHost(String url) {
        return getHostOrDefault(url, null);
    }

    public static String getHostOrDefault(String url, String defaultVal) {
        try {
            // A malformed URL or unknown protocol yields defaultVal; getHost passes null as the
            // default.
            return new URL(url).getHost();
        } catch (MalformedURLException e) {

        }
        return defaultVal;
    }
}
