/*
 * Recognises YouTube hosts, pulls video and playlist ids out of several URL shapes, builds watch
 * URLs, turns query strings and JSON into string maps, and copies codec data into Format objects.
 * isHostMatch underpins the host checks, and those checks gate playlist extraction. Video id
 * extraction dispatches first on the host and then on the first path segment.
 */
package com.pelnevel.premium.plugin.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelnevel.premium.plugin.common.AvailabilityChecker;
import com.pelnevel.premium.plugin.models.Format;
import com.pelnevel.premium.plugin.youtube.StreamFormat;
import com.pelnevel.premium.plugin.youtube.YoutubeCodec;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.context.AppContext;

public class YoutubeUrlUtils {
    public static final String buildWatchUrl(String videoId) {
        return "https://m.youtube.com/watch?v=" + videoId + "&has_verified=1&bpctr=" + 9999999999L;
    }

    /**
     * Overwrites tag, alias, mime, quality and codec on the given Format and returns that same
     * instance.
     */
    public static Format applyCodec(YoutubeCodec codec, Format format) {
        format.setTag(codec.getTag());
        format.setAlias(codec.getAlias());
        format.setMime(codec.getMime());
        format.setQuality(codec.getQualityId());
        format.setCodec(codec.getCodecId());
        return format;
    }

    public static Format toFormat(StreamFormat streamFormat) {
        Format format = new Format();
        format.setQuality(streamFormat.qualityId);
        format.setMime(streamFormat.getMime());
        // This runs after the quality and mime set just above, so the codec's quality id and mime
        // replace the values taken from streamFormat.
        applyCodec(streamFormat.codec, format);
        format.setDownloadUrl(streamFormat.url);
        // Size is set only when clen is all digits; null, "" or "abc" leave it unset.
        if (streamFormat.clen != null && streamFormat.clen.matches("\\d+")) {
            format.setSize(Long.parseLong(streamFormat.clen));
        }
        return format;
    }

    /**
     * Any exception from parsing or lookup yields null instead of propagating.
     */
    public static String getQueryParam(String url, String key) {
        try {
            return Uri.parse(url).getQueryParameter(key);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String extractPlaylistId(String url, String urlPathString) {
        if (!URLUtil.isNetworkUrl(url) || !isYoutubeUrl(url)) {
            return null;
        }
        if (TextUtils.equals(url, "https://m.youtube.com/feed/history") || TextUtils.equals(url, "https://m.youtube.com/my_videos")) {
            return url;
        }
        Uri u = Uri.parse(url);
        if (TextUtils.equals(u.getPath(), urlPathString)) {
            String listId = u.getQueryParameter("list");
            if (!TextUtils.isEmpty(listId)) {
                return listId;
            }
        }
        String fragment = u.getFragment();
        if (!TextUtils.isEmpty(fragment)) {
            u = Uri.parse(fragment);
            if (TextUtils.equals(u.getPath(), urlPathString)) {
                String param = u.getQueryParameter("list");
                if (!TextUtils.isEmpty(param)) {
                    return param;
                }
            }
        }
        return null;
    }

    public static String getPlaylistId(String url) {
        return extractPlaylistId(url, "/playlist");
    }

    public static String getVideoId(String url) {
        return TextUtils.isEmpty(url) ? null : getVideoIdFromUri(Uri.parse(url));
    }

    public static String getVideoIdFromUri(Uri uri) {
        if (isHostMatch(uri.getHost(), "youtube.com")) {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() < 1) {
                // A fragment such as "/watch?v=abc" is parsed as its own URI, giving "abc". A null
                // fragment reaches getQueryParam, which returns null.
                String videoId = getQueryParam(uri.getFragment(), "v");
                if (!TextUtils.isEmpty(videoId)) {
                    return videoId;
                }
                String nextUrl = getQueryParam(uri.getFragment(), "next");
                if (!TextUtils.isEmpty(nextUrl)) {
                    String nextVideoId = getQueryParam(nextUrl, "v");
                    if (!TextUtils.isEmpty(nextVideoId)) {
                        return nextVideoId;
                    }
                }
                return null;
            }
            String firstSegment = pathSegments.get(0);
            if ("watch".equals(firstSegment)) {
                return uri.getQueryParameter("v");
            }
            if ("embed".equals(firstSegment)) {
                return pathSegments.size() < 2 ? null : pathSegments.get(1);
            }
            if ("verify_age".equals(firstSegment)) {
                String nextUrl = uri.getQueryParameter("next");
                if (!TextUtils.isEmpty(nextUrl)) {
                    String nextVideoId = getQueryParam(nextUrl, "v");
                    if (!TextUtils.isEmpty(nextVideoId)) {
                        return nextVideoId;
                    }
                }
            }
            return null;
        } else if (isHostMatch(uri.getHost(), "youtu.be")) {
            List<String> pathSegments = uri.getPathSegments();
            return pathSegments.size() != 1 ? null : pathSegments.get(0);
        } else {
            return null;
        }
    }

    public static boolean hasPlaylistId(String url) {
        // Also true for the two fixed feed URLs, because extractPlaylistId returns them as ids.
        return getPlaylistId(url) != null;
    }

    public static boolean hasVideoId(String url) {
        return !TextUtils.isEmpty(getVideoId(url));
    }

    public static boolean isHostMatch(String host, String domain) {
        // Matches the domain itself or any subdomain. The leading dot keeps "notyoutube.com" from
        // matching "youtube.com".
        return !TextUtils.isEmpty(host) && (host.equals(domain) || host.endsWith("." + domain));
    }

    public static boolean isYoutubeHost(String host) {
        return isHostMatch(host, "youtube.com") || isHostMatch(host, "youtu.be");
    }

    public static boolean isYoutubeUrl(String url) {
        return !TextUtils.isEmpty(url) && isYoutubeUri(Uri.parse(url));
    }

    /**
     * A null list gives null and an empty list gives "". For example, ["a","b"] gives "a,b".
     */
    public static String joinWithComma(List<String> list) {
        if (list == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean afterFirst = false;
        for (String item : list) {
            if (afterFirst) {
                sb.append(",");
            } else {
                afterFirst = true;
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public static Map<String, String> jsonToMap(JSONObject json) {
        if (json == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        // Values are read with getString; a key it rejects is logged and skipped, so the map can
        // be smaller than the JSON.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                map.put(key, json.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * query must be non-null. Pairs without '=' are dropped, and the split limit of 2 keeps later
     * '=' in the value, so "a=b=c" maps a to "b=c". Values are URL-decoded but keys are not, and a
     * repeated key keeps its last value.
     */
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                try {
                    map.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return map;
    }

    public static boolean isYoutubeUri(Uri uri) {
        return uri != null && isYoutubeHost(uri.getHost());
    }

    public static boolean isPluginAvailable(Context context) {
        // A null context falls back to the app-wide context before the availability check.
        context = context == null ? AppContext.getContext() : context;
        return AvailabilityChecker.with(context).isAvailable(true);
    }
}
