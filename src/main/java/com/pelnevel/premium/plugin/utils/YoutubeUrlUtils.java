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
        // The bpctr value is a fixed ten-digit number appended to every watch URL.
        return "https://m.youtube.com/watch?v=" + videoId + "&has_verified=1&bpctr=" + 9999999999L;
    }

    /**
     * Overwrites tag, alias, mime, quality and codec on the given Format and returns that same
     * object.
     */
    public static Format applyCodec(YoutubeCodec codec, Format iFormat) {
        iFormat.setTag(codec.getTag());
        iFormat.setAlias(codec.getAlias());
        iFormat.setMime(codec.getMime());
        iFormat.setQuality(codec.getQualityId());
        iFormat.setCodec(codec.getCodecId());
        return iFormat;
    }

    public static Format toFormat(StreamFormat streamFormat) {
        Format iFormat = new Format();
        // Quality and mime set here are then overwritten by applyCodec with the codec's own
        // values.
        iFormat.setQuality(streamFormat.qualityId);
        iFormat.setMime(streamFormat.getMime());
        applyCodec(streamFormat.codec, iFormat);
        iFormat.setDownloadUrl(streamFormat.url);
        if (streamFormat.clen != null && streamFormat.clen.matches("\\d+")) {
            iFormat.setSize(Long.parseLong(streamFormat.clen));
        }
        return iFormat;
    }

    /**
     * Returns null when the URL cannot be parsed or has no such parameter.
     */
    public static String getQueryParam(String url, String key) {
        try {
            return Uri.parse(url).getQueryParameter(key);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns a playlist id from the query or from a fragment shaped like a path, for YouTube
     * network URLs only.
     */
    private static String extractPlaylistId(String url, String urlPathString) {
        if (!URLUtil.isNetworkUrl(url) || !isYoutubeUrl(url)) {
            return null;
        }
        // These two feed pages count as playlists and return the whole URL as their id.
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

    /**
     * getPlaylistId and hasPlaylistId also return null for null input, since isNetworkUrl rejects
     * it.
     */
    public static String getPlaylistId(String str) {
        return extractPlaylistId(str, "/playlist");
    }

    public static String getVideoId(String str) {
        return TextUtils.isEmpty(str) ? null : getVideoIdFromUri(Uri.parse(str));
    }

    /**
     * Handles youtube.com paths watch, embed and verify_age, plus an empty path whose fragment
     * holds v or next; youtu.be needs exactly one path segment.
     */
    public static String getVideoIdFromUri(Uri uri) {
        if (isHostMatch(uri.getHost(), "youtube.com")) {
            List<String> pathSegments = uri.getPathSegments();
            // An empty path means the id, if any, sits in the fragment, directly as v or inside a
            // nested next URL.
            if (pathSegments.size() < 1) {
                String queryParam = getQueryParam(uri.getFragment(), "v");
                if (!TextUtils.isEmpty(queryParam)) {
                    return queryParam;
                }
                String queryParam2 = getQueryParam(uri.getFragment(), "next");
                if (!TextUtils.isEmpty(queryParam2)) {
                    String queryParam3 = getQueryParam(queryParam2, "v");
                    if (!TextUtils.isEmpty(queryParam3)) {
                        return queryParam3;
                    }
                }
                return null;
            }
            String str = pathSegments.get(0);
            if ("watch".equals(str)) {
                return uri.getQueryParameter("v");
            }
            if ("embed".equals(str)) {
                return pathSegments.size() < 2 ? null : pathSegments.get(1);
            }
            if ("verify_age".equals(str)) {
                String queryParameter = uri.getQueryParameter("next");
                if (!TextUtils.isEmpty(queryParameter)) {
                    String queryParam4 = getQueryParam(queryParameter, "v");
                    if (!TextUtils.isEmpty(queryParam4)) {
                        return queryParam4;
                    }
                }
            }
            return null;
        } else if (isHostMatch(uri.getHost(), "youtu.be")) {
            List<String> pathSegments2 = uri.getPathSegments();
            return pathSegments2.size() != 1 ? null : pathSegments2.get(0);
        } else {
            return null;
        }
    }

    public static boolean hasPlaylistId(String str) {
        return getPlaylistId(str) != null;
    }

    public static boolean hasVideoId(String str) {
        return !TextUtils.isEmpty(getVideoId(str));
    }

    public static boolean isHostMatch(String str, String str2) {
        // Subdomains match through the leading dot, so "m.youtube.com" matches "youtube.com" while
        // "notyoutube.com" does not.
        return !TextUtils.isEmpty(str) && (str.equals(str2) || str.endsWith(new StringBuilder().append(".").append(str2).toString()));
    }

    public static boolean isYoutubeHost(String str) {
        return isHostMatch(str, "youtube.com") || isHostMatch(str, "youtu.be");
    }

    public static boolean isYoutubeUrl(String str) {
        return !TextUtils.isEmpty(str) && isYoutubeUri(Uri.parse(str));
    }

    /**
     * No separator goes before the first item; an empty list gives "".
     */
    public static String joinWithComma(List<String> list) {
        if (list == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean first = false;
        for (String next : list) {
            if (first) {
                sb.append(",");
            } else {
                first = true;
            }
            sb.append(next);
        }
        return sb.toString();
    }

    /**
     * Keys whose value getString cannot read are skipped; the rest keep their string form.
     */
    public static Map<String, String> jsonToMap(JSONObject jSONObject) {
        if (jSONObject == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = jSONObject.keys();
        while (keys.hasNext()) {
            String next = keys.next();
            try {
                map.put(next, jSONObject.getString(next));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Pairs without "=" are dropped, and values are URL-decoded as UTF-8; split with limit 2 keeps
     * later "=" in the value, e.g. "a=b=c" gives a -> "b=c". A null string throws.
     */
    public static Map<String, String> parseQuery(String str) {
        Map<String, String> map = new HashMap<>();
        for (String split : str.split("&")) {
            String[] split2 = split.split("=", 2);
            if (split2.length == 2) {
                String str2 = split2[0];
                try {
                    map.put(str2, URLDecoder.decode(split2[1], "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return map;
    }

    public static boolean isYoutubeUri(Uri uri) {
        return uri != null && isYoutubeHost(uri.getHost());
    }

    /**
     * A null context falls back to the plugin's app context.
     */
    public static boolean isPluginAvailable(Context context) {
        context = context == null ? AppContext.getContext() : context;
        return AvailabilityChecker.with(context).isAvailable(true);
    }
}
