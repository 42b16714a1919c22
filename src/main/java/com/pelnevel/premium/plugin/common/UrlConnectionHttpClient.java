/*
 * HttpExecutor built on HttpURLConnection. executeRequest opens connections, follows 301/302
 * redirects itself and throws HttpException for statuses below 200 or from 400 up. execute then
 * copies the status, headers and a size-limited body into an HttpResponse and always disconnects.
 */
package com.pelnevel.premium.plugin.common;

import app.http.Header;
import app.http.HttpExecutor;
import app.http.HttpRequest;
import app.http.HttpResponse;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class UrlConnectionHttpClient implements HttpExecutor {
    private static final Charset UTF8_CHARSET = Charset.forName("utf-8");

    private HttpURLConnection executeRequest(HttpRequest request) throws IOException {
        String nextUrl = request.getUrl();
        if (nextUrl == null) {
            throw new IOException("url cannot be null");
        }

        HttpURLConnection conn = null;
        // The loop runs while this is at least 0, so it allows the first request plus 4 redirects;
        // a fifth redirect leaves nextUrl set and fails below.
        int maxLocationRedirect = 4;
        while (nextUrl != null && maxLocationRedirect >= 0) {
            byte[] data = null;
            switch (request.getMethod()) {
                case "GET":
                case "HEAD":
                    conn = openConnection(request, nextUrl, 0);
                    break;
                case "POST":
                    int size = 0;
                    if (request.getData() != null) {
                        // The POST body is encoded as UTF-8 and its byte length fixes the
                        // streaming length; a null body sends 0 bytes. A redirected POST is sent
                        // again as a POST with the same body.
                        data = request.getData().getBytes(UTF8_CHARSET);
                        size = data.length;
                    }

                    conn = openConnection(request, nextUrl, size);
                    conn.setDoOutput(true);
                    break;
                default:
                    // Methods other than GET, HEAD and POST fail before any connection is opened.
                    throw new IOException("Method" + request.getMethod() + " not supported.");
            }

            conn.connect();
            if (data != null) {
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.close();
            }

            int responseCode = conn.getResponseCode();
            // With redirect following on, HttpURLConnection already follows same-protocol
            // redirects; a 301 or 302 that still arrives here, such as a switch between http and
            // https, is followed by this loop.
            if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) &&
                    request.isFollowRedirection()) {
                String location = conn.getHeaderField("Location");
                nextUrl = location == null ? null : new URL(new URL(nextUrl), location).toString();
                maxLocationRedirect--;
                if (nextUrl != null) {
                    conn.disconnect();
                }
                continue;
            }

            // Statuses 200–399 pass, including 3xx codes not handled above; all others throw with
            // the status and message.
            if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                HttpException error = new HttpException(responseCode, String.format("error status %d %s", conn.getResponseCode(), conn.getResponseMessage()));
                conn.disconnect();
                throw error;
            }

            nextUrl = null;
        }

        if (nextUrl != null) {
            throw new IOException("exceed max redirection");
        }

        return conn;
    }

    @Override
    public HttpResponse execute(HttpRequest request) throws IOException {
        HttpURLConnection conn = executeRequest(request);
        try {
            HttpResponse response = new HttpResponse(conn.getResponseCode());
            response.setMessage(conn.getResponseMessage());
            Map<String, List<String>> headers = conn.getHeaderFields();
            List<Header> headerList = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // HttpURLConnection reports the status line under a null key, which is skipped.
                if (entry.getKey() == null) {
                    continue;
                }

                for (String v : entry.getValue()) {
                    headerList.add(new Header(entry.getKey(), v));
                }
            }
            response.addHeaders(headerList);
            String body = readBody(conn, request.getMaxBodySize());
            response.setBody(body);
            return response;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * requestSize is the maximum number of characters to return; 0 returns an empty body without
     * opening a stream.
     */
    private static String readBody(HttpURLConnection conn, int requestSize) throws IOException {
        if (requestSize == 0) {
            return "";
        }
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            // The error stream is used when the connection has one; otherwise the normal input
            // stream is read.
            if (conn.getErrorStream() == null) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }

            String enc = conn.getContentEncoding();
            // A gzip body is decompressed here, based on the Content-Encoding header.
            if (enc != null && enc.equalsIgnoreCase("gzip")) {
                bis = new BufferedInputStream(new GZIPInputStream(is));
            } else {
                bis = new BufferedInputStream(is);
            }

            String charSet = parseCharset(conn.getHeaderField("Content-Type"));
            // With no usable charset in Content-Type, the body is decoded as UTF-8.
            if (charSet == null) {
                charSet = "UTF-8";
            }

            StringBuilder responseBodyBuffer = new StringBuilder();
            char[] buf = new char[1024];
            InputStreamReader reader = new InputStreamReader(bis, charSet);
            while (requestSize > 0) {
                int len = reader.read(buf);
                if (len == -1) {
                    break;
                }
                // Trims the last chunk to the limit: with requestSize 1500, the first read takes
                // up to 1024 characters and the next is cut to the remaining 476.
                if (len > requestSize) {
                    len = requestSize;
                }
                requestSize -= len;
                responseBodyBuffer.append(buf, 0, len);
            }

            return responseBodyBuffer.toString();
        } finally {
            if (bis != null) {
                bis.close();
            }

            if (is != null) {
                is.close();
            }
        }
    }

    private static void configureConnection(HttpURLConnection conn, HttpRequest request, int size) throws ProtocolException {
        conn.setRequestMethod(request.getMethod());
        if ("POST".equals(request.getMethod())) {
            conn.setFixedLengthStreamingMode(size);
        }
        conn.setInstanceFollowRedirects(request.isFollowRedirection());
        // 40-second limits apply to connecting and to each read.
        conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(40));
        conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(40));

        for (Header h : request.getHeaders()) {
            conn.addRequestProperty(h.getName(), h.getValue());
        }
    }

    /**
     * Finds the charset case-insensitively, with or without quotes, so 'text/html;
     * charset="utf-8"' gives utf-8.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile("(?i)\\bcharset=\\s*\"?([^\\s;\"]*)");

    private static String parseCharset(String contentType) {
        if (contentType == null) {
            return null;
        }

        Matcher m = CHARSET_PATTERN.matcher(contentType);
        if (m.find()) {
            String charsetName = m.group(1).trim();
            if (Charset.isSupported(charsetName)) {
                return charsetName;
            }

            // Retries the name upper-cased; if it is still unsupported, the method returns null
            // and readBody falls back to UTF-8.
            charsetName = charsetName.toUpperCase(Locale.ENGLISH);
            if (Charset.isSupported(charsetName)) {
                return charsetName;
            }
        }

        return null;
    }

    private HttpURLConnection openConnection(HttpRequest request, String url, int size) throws IOException {
        // A malformed url throws MalformedURLException, which is an IOException.
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        configureConnection(conn, request, size);
        return conn;
    }
}
