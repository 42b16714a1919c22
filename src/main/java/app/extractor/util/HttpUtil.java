package app.extractor.util;

import app.http.Header;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.video.extractor.ExtractContext;
import app.video.extractor.VideoExtractorManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests of the extractors. Every request runs through the HttpExecutor given to VideoExtractorManager.init,
 * so VideoExtractorManager must be initialised first. Error statuses surface as HttpException.
 */
public class HttpUtil {

    /**
     * A mutable list holding Referer and User-Agent, each only when not empty.
     */
    public static List<Header> createHeaders(String referer, String userAgent) {
        List<Header> headers = new ArrayList<>();
        if (StringUtils.isNotEmpty(referer)) {
            headers.add(new Header("Referer", referer));
        }
        if (StringUtils.isNotEmpty(userAgent)) {
            headers.add(new Header("User-Agent", userAgent));
        }
        return headers;
    }

    /**
     * Runs the request with the proxy group of the extraction running on this thread, if any.
     */
    public static HttpResponse execute(HttpRequest request) throws IOException {
        VideoExtractorManager manager = VideoExtractorManager.getInstance();
        ExtractContext context = manager.getContext();
        // Outside extractWith no context is set, so the request keeps whatever proxy group it
        // already had.
        if (context != null) {
            request.setProxyGroup(context.getProxyGroup());
        }
        return manager.getHttpExecutor().execute(request);
    }

    private static HttpRequest newRequest(String method, String url, List<Header> headers) {
        HttpRequest request = new HttpRequest();
        request.setMethod(method);
        // A protocol-relative URL gets the http scheme.
        request.setUrl(url != null && url.startsWith("//") ? "http:" + url : url);
        if (headers != null) {
            request.addHeaders(headers);
        }
        return request;
    }

    /**
     * POSTs data when it is not null, otherwise GETs; returns the body.
     */
    public static String fetch(String url, List<Header> headers, String data) throws IOException {
        HttpRequest request = newRequest(data == null ? "GET" : "POST", url, headers);
        // For a GET this sets null data.
        request.setData(data);
        return execute(request).getBody();
    }

    public static String fetch(String url, List<Header> headers) throws IOException {
        return fetch(url, headers, null);
    }

    public static String fetch(String url) throws IOException {
        return fetch(url, null, null);
    }

    /**
     * HEAD request; returns the response headers.
     */
    public static List<Header> fetchHeaders(String url, List<Header> headers) throws IOException {
        return execute(newRequest("HEAD", url, headers)).getHeaders();
    }

    /**
     * Returns the Location of a 301/302 answer, or the url itself when it does not redirect.
     */
    public static String resolveRedirect(String url) throws IOException {
        HttpRequest request = newRequest("GET", url, null);
        // With redirects not followed, the 301 or 302 and its Location reach this code.
        request.setFollowRedirection(false);
        request.setMaxBodySize(0);
        HttpResponse response = execute(request);
        String location = response.getHeader("Location");
        int status = response.getStatusCode();
        // Only one hop is resolved; other codes such as 303 or 307 return url unchanged.
        return (status == 301 || status == 302) && location != null ? location : url;
    }

    /**
     * Content-Length of the url, read without the body, or null when the answer has none; useGet
     * sends GET instead of HEAD.
     */
    public static Long getContentLength(String url, boolean useGet, List<Header> headers) throws IOException {
        HttpRequest request = newRequest(useGet ? "GET" : "HEAD", url, headers);
        request.setMaxBodySize(0);
        String length = execute(request).getHeader("Content-Length");
        // The header is trimmed before parsing; a non-numeric value throws NumberFormatException.
        // Long holds lengths above the int range.
        return length == null ? null : Long.valueOf(length.trim());
    }

    /**
     * As getContentLength, with 0 for an unknown length.
     */
    public static long contentLength(String url, boolean useGet, List<Header> headers) throws IOException {
        Long length = getContentLength(url, useGet, headers);
        return length == null ? 0 : length;
    }

    /**
     * True only when the GET answers successfully; an IOException gives false, while runtime
     * exceptions still propagate.
     */
    public static boolean isReachable(String url) {
        HttpRequest request = newRequest("GET", url, null);
        request.setMaxBodySize(0);
        try {
            return execute(request).isSuccessful();
        } catch (IOException e) {
            return false;
        }
    }
}
