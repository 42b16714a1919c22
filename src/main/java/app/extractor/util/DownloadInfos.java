/*
 * Builds DownloadInfo objects that each hold exactly one DownloadPartInfo. Every create overload
 * funnels into the six-argument one. That one turns the referer and user agent into a header map
 * and puts that map, the URL list and the size into the part. It then sets the same size, plus the
 * label and format, on the info. The shorter overloads fill in a single-element URL list, a size
 * of 0 or a null user agent.
 */
package app.extractor.util;

import com.alvatix.video.videoextractor.model.DownloadInfo;
import com.alvatix.video.videoextractor.model.DownloadPartInfo;
import com.pelnevel.premium.plugin.utils.UrlExtensionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DownloadInfos
 */

public class DownloadInfos {
    public static DownloadInfo create(String label, String format, String referer, String url, long size) {
        return create(label, format, referer, Collections.singletonList(url), size);
    }

    /**
     * All URLs go into the one part of a single DownloadInfo; the returned list holds just that
     * item and is mutable.
     */
    public static List<DownloadInfo> createList(String label, String format, String referer, List<String> url, long size) {
        ArrayList<DownloadInfo> result = new ArrayList<>();
        result.add(create(label, format, referer, url, size));
        return result;
    }

    public static DownloadInfo create(String label, String format, String referer, String url, long size, String userAgent) {
        return create(label, format, referer, Collections.singletonList(url), size, userAgent);
    }

    public static Map<String, String> buildHeaders(String referer, String userAgent) {
        Map<String, String> headers = new HashMap<>();
        // A null or empty referer or user agent is left out, so the map may be empty but is never
        // null.
        if (StringUtils.isNotEmpty(referer)) {
            headers.put("Referer", referer);
        }
        if (StringUtils.isNotEmpty(userAgent)) {
            headers.put("User-Agent", userAgent);
        }
        return headers;
    }

    public static DownloadInfo create(String label, String format, String referer, List<String> urlList, long size) {
        return create(label, format, referer, urlList, size, null);
    }

    public static DownloadInfo create(String label, String format, String referer, List<String> urlList, long size, String userAgent) {
        Map<String, String> headers = buildHeaders(referer, userAgent);
        DownloadPartInfo part = new DownloadPartInfo(headers, urlList, size);
        DownloadInfo info = new DownloadInfo(label, format);
        info.setSize(size);
        info.setPartList(Collections.singletonList(part));
        return info;
    }

    /**
     * Takes url before referer, the reverse of the other overloads, so argument order matters when
     * calling it.
     */
    public static DownloadInfo create(String label, String format, String url, String referer) {
        return create(label, format, referer, Collections.singletonList(url), 0);
    }

    public static void enableGetForVideoSize(Map<String, Object> extras) {
        extras.put("useGetForVideoSize", true);
    }

    /**
     * The label is the upper-cased extension and the format is the extension itself.
     */
    public static DownloadInfo create(String url, String referer) {
        String format = UrlExtensionUtil.getExtension(url);
        return create(format.toUpperCase(), format, referer, Collections.singletonList(url), 0);
    }
}
