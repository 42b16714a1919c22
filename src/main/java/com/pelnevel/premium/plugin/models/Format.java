/*
 * Describes one downloadable media variant: its URL, extension and MIME type, quality and codec,
 * byte size, tag and per-request headers. A Format moves between components as a Parcelable and as
 * JSON. setDownloadUrl also derives an expiry from the URL's "expire" query parameter. getExt and
 * getMime fall back on each other through MimeUtil and MimeTypeMap, and getRank packs quality and
 * codec into one int that VideoInfo sorts by. The static factories build a Format from a URL plus
 * optional Referer and User-Agent headers.
 */
package com.pelnevel.premium.plugin.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.pelnevel.premium.plugin.utils.MimeUtil;
import com.pelnevel.premium.plugin.utils.UrlExtensionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Format model class
*/
public class Format implements Cloneable, Parcelable {

    /**
     * VideoInfo.addFormats uses this as the identity key, so it treats two formats with the same
     * alias as duplicates.
     */
    private String alias;
    private String downloadUrl;
    private String ext;
    private String mime;
    private int quality;
    private int codec;

    /**
     * Maps each header name to its values and is null when no headers were set. The Parcel
     * constructor and clone both produce a HashMap here.
     */
    private Map<String, List<String>> headers;
    /**
     * Seconds since the epoch, with -1 meaning unknown. Neither the parcel nor JSON stores it. A
     * Format read from a Parcel keeps -1, because that constructor assigns downloadUrl directly
     * instead of calling setDownloadUrl.
     */
    private long expireTime = -1L;
    /**
     * Seconds left at the moment setExpireTime ran. It is not updated later, and it is -1 when the
     * time is unknown or has already passed.
     */
    private long expiresIn = -1L;

    private long size;

    private String tag;

    public Format() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two methods must change
     * together.
     */
    protected Format(Parcel in) {
        alias = in.readString();
        tag = in.readString();
        mime = in.readString();
        size = in.readLong();
        downloadUrl = in.readString();
        quality = in.readInt();
        codec = in.readInt();
        ext = in.readString();
        // The header count comes before the entries. writeToParcel writes 0 for null headers, so
        // an unparcelled Format always has a non-null map, which may be empty.
        int headersSize = in.readInt();
        headers = new HashMap<>(headersSize);
        for (int index = 0; index < headersSize; index++) {
            String key = in.readString();
            ArrayList<String> list = in.createStringArrayList();
            headers.put(key, list);
        }

    }

    public static final Creator<Format> CREATOR = new Creator<Format>() {
        @Override
        public Format createFromParcel(Parcel in) {
            return new Format(in);
        }

        @Override
        public Format[] newArray(int size) {
            return new Format[size];
        }
    };

    /*
    Key used to order formats, built from quality and codec.
    */
    public int getRank() {
        // Example: quality 720 and codec 3 give 720*256+3 = 184323. Quality dominates the order as
        // long as codec stays within 0-255.
        return packKey(quality, codec);
    }

    /*
    Request headers such as Referer and User-Agent.
    */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public int getCodec() {
        return codec;
    }

    public int getQuality() {
        return quality;
    }

    public String getTag() {
        return tag;
    }

    public String getExt() {
        // An explicit extension wins. Otherwise the extension is derived from the MIME type
        // through MimeUtil.
        if (!TextUtils.isEmpty(ext)) {
            return ext;
        }

        return MimeUtil.getExtensionFromMime(mime);
    }

    public String getMime() {
        if (!TextUtils.isEmpty(mime)) {
            return mime;
        }

        // Falls back to the platform MIME table using the extension, which returns null for an
        // extension it does not know.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    // Time stamp in seconds when request url is expired
    public long getExpireTime() {
        return expireTime;
    }

    public boolean isVideo() {
        // Both media checks go through getMime, so a format that has only an extension can still
        // be classified.
        return MimeUtil.getMediaType(getMime()) == MimeUtil.MediaType.VIDEO;
    }

    public boolean isAudio() {
        return MimeUtil.getMediaType(getMime()) == MimeUtil.MediaType.AUDIO;
    }

    public long getSize() {
        return size;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getAlias() {
        return alias;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // Values come from the getters, so the mime and ext written here may be derived rather
            // than the raw fields. fromJSON recomputes the expiry from downloadUrl instead of
            // reading it.
            json.put("alias", getAlias());
            json.put("tag", getTag());
            json.put("mime", getMime());
            json.put("size", getSize());
            json.put("downloadUrl", getDownloadUrl());
            json.put("quality", getQuality());
            json.put("codec", getCodec());
            json.put("ext", getExt());

            Map<String, List<String>> headers = getHeaders();
            if (headers != null) {
                JSONObject headersJson = new JSONObject();
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    JSONArray valueJson = new JSONArray();
                    for (String t : entry.getValue()) {
                        valueJson.put(t);
                    }

                    headersJson.put(entry.getKey(), valueJson);
                }

                json.put("headers", headersJson);
            }

            return json;
        } catch (JSONException e) {
            // Any JSONException makes the result null rather than a partial object.
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeToParcel must keep this order because the Parcel constructor reads fields back in
        // the same sequence.
        dest.writeString(alias);
        dest.writeString(tag);
        dest.writeString(mime);
        dest.writeLong(size);
        dest.writeString(downloadUrl);
        dest.writeInt(quality);
        dest.writeInt(codec);
        dest.writeString(ext);
        // Null headers are written as a count of 0, which the reading constructor turns into an
        // empty map.
        if(headers == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(headers.size());
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeStringList(entry.getValue());
            }
        }
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCodec(int codec) {
        this.codec = codec;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        // Each URL change recomputes the expiry, and a URL without a parsable expire parameter
        // resets it to -1.
        this.setExpireTime(parseExpire(downloadUrl));
    }

    /**
     * @param expireTime Expire time in seconds
     */
    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
        // Example: expireTime 1000 with now at 400 gives expiresIn 600, and a time already past
        // gives -1. When -1 is passed in, expiresIn keeps its previous value.
        if (expireTime != -1) {
            // Seconds
            long now = System.currentTimeMillis() / 1000;
            // Remaining seconds
            expiresIn = expireTime - now;
            if (expiresIn < 0) {
                expiresIn = -1;
            }
        }
    }

    private static long parseExpire(String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl)) {
            return -1L;
        }

        Uri uri = Uri.parse(downloadUrl);

        // Uri.getQueryParameter throws on opaque URIs, so they are rejected before the query is
        // read.
        if (uri.isOpaque()) {
            return -1L;
        }

        String value = uri.getQueryParameter("expire");
        if (TextUtils.isEmpty(value)) {
            return -1;
        }

        // A non-numeric value such as "abc" yields -1 instead of throwing.
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }


    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public static class Builder {
    }

    @Override
    public Format clone() throws CloneNotSupportedException {
        Format clone = (Format) super.clone();

        if(headers != null) {
            // Copies the map but shares the value lists with the original, so a change to a list
            // through either object shows in both.
            clone.headers = new HashMap<>(headers);
        }

        return clone;
    }

    public static int packKey(int bitrate, int codec) {
        // Multiplying by 256 leaves the low 8 bits for the codec, e.g. packKey(480, 1) = 122881. A
        // bitrate above 8388607 overflows int.
        return bitrate * 256 + codec;
    }

    /**
     * Missing fields become "" or 0 through the opt readers, and setDownloadUrl derives expireTime
     * from the URL again.
     */
    public static Format fromJSON(JSONObject o) throws JSONException {
        Format format = new Format();
        format.setAlias(o.optString("alias"));
        format.setTag(o.optString("tag"));
        format.setMime(o.optString("mime"));
        format.setSize(o.optLong("size"));
        format.setDownloadUrl(o.optString("downloadUrl"));
        format.setQuality(o.optInt("quality"));
        format.setCodec(o.optInt("codec"));
        format.setExt(o.optString("ext"));

        JSONObject headersJson = o.optJSONObject("headers");
        if (headersJson != null) {
            Iterator<String> iterator = headersJson.keys();
            Map<String, List<String>> headers = new HashMap<>();
            while (iterator.hasNext()) {
                String key = iterator.next();

                // A header may hold either an array of values or a single scalar. An array that
                // yields no values drops the header entirely.
                JSONArray valueJson = headersJson.optJSONArray(key);
                if (valueJson != null) {

                    List<String> values = new LinkedList<>();
                    for (int i = 0; i < valueJson.length(); i++) {
                        String value = valueJson.getString(i);
                        if (value != null) {
                            values.add(value);
                        }
                    }

                    if (!values.isEmpty()) {
                        headers.put(key, values);
                    }
                } else {
                    String value = headersJson.optString(key);
                    if (value != null) {
                        // Arrays.asList returns a fixed-size list, so values for this header
                        // cannot be appended later.
                        headers.put(key, Arrays.asList(value));
                    }
                }
            }

            format.setHeaders(headers);
        }

        return format;
    }

    /*
    Convert the key:value to key:list(value)
    */
    public static Map<String, List<String>> toListHeaders(Map <String,String> headers) {
        // Always returns a non-null map, which is empty for null or empty input. Each value
        // becomes a fixed-size list with one element.
        Map<String, List<String>> listHeaders = new HashMap<>();
        if (headers != null) {
            if (!headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    listHeaders.put(entry.getKey(), Arrays.asList(entry.getValue()));
                }
            }
        }

        return listHeaders;

    }

    /*
    Create a basic Format from a download url and alias,
    with a Referer header when a referer url is given
    */
    public static Format createFromUrl(String downloadUrl, String refererUrl, String aliasName) {
        Format myFormat = new Format();
        myFormat.setAlias(aliasName);
        // The extension is guessed from the URL path. createFull later overrides it with the ext
        // it is given.
        myFormat.setExt(UrlExtensionUtil.getExtension(downloadUrl));
        myFormat.setDownloadUrl(downloadUrl);

        // Without a referer the headers stay null, and createFull checks for that case.
        if (refererUrl != null) {
            /*
            Create headers then set into format
            */
            Map <String,String> headers = new HashMap<>();
            headers.put("Referer", refererUrl);
            myFormat.setHeaders(toListHeaders(headers));
        }

        return myFormat;
    }

    public static Format createWithTag(String downloadUrl, String refererUrl, String aliasName, String tagInfo) {
        Format myFormat = createFromUrl(downloadUrl, refererUrl, aliasName);
        myFormat.setTag(tagInfo);

        return myFormat;
    }

    public static Format createFull(
            String downloadUrl, String refererUrl, String aliasName, String ext, String userAgent, String tagInfo, long fileSize) {
        Format myFormat = createFromUrl(downloadUrl, refererUrl, aliasName);

        Map<String, List<String>> headers = myFormat.getHeaders();
        // createFromUrl leaves headers null when there is no referer, so this creates a map before
        // adding the User-Agent.
        if (headers == null) {
            headers = new HashMap<>();
            myFormat.setHeaders(headers);
        }
        // A null userAgent is still stored, as a one-element list that contains null.
        List<String> userAgentList = Collections.singletonList(userAgent);
        headers.put("User-Agent", userAgentList);
        myFormat.setExt(ext);
        myFormat.setSize(fileSize);
        myFormat.setTag(tagInfo);

        return myFormat;
    }
}
