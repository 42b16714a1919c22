/*
 * Collects what an extraction found for one video: title, artist, thumbnail, duration, source,
 * alert, a list of Format entries and an optional preferred one. setFormats keeps only formats
 * whose download URL is http or https with a host, while addFormats merges in more by alias
 * without that filter. The object travels as JSON inside ExtractResult and as a Parcelable, and
 * the two carry different sets of fields. isPlayable and isUsable decide whether the result can be
 * used, and sortFormats orders formats by Format.getRank.
 */
package com.pelnevel.premium.plugin.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoInfo implements Cloneable, Parcelable{

    /**
     * Records where the info came from. Neither JSON nor the parcel carries it, so it returns to
     * UNKNOWN after either round trip.
     */
    public enum ExtractFrom {
        CACHE,
        DISTRIBUTE,
        NETWORK,
        NONE,
        UNKNOWN
    }



    private String metaKey;

    private ExtractFrom extractFrom = ExtractFrom.UNKNOWN;

    private String title;

    private String thumbnailUrl;

    private String alert;

    private long durationInSecond;

    private String source;

    /**
     * List of {@link Format}
     */
    private List<Format> formats;

    /**
     * Preferred format, like an element of {@link VideoInfo#formats}.
     */
    private Format preferredFormat;

    /**
     * Written to and read from JSON but not parcelled.
     */
    private String extractorType;

    private String artist;

    // Whether more data can be loaded
    private boolean hasMoreData;

    public VideoInfo() {
    }

    /**
     * Null-safe wrapper around isPlayable.
     */
    public static boolean isUsable(VideoInfo videoInfo) {
        return videoInfo != null && videoInfo.isPlayable();
    }


    /**
     * Reads fields in writeToParcel order. extractFrom and extractorType are not parcelled and go
     * back to their defaults.
     */
    protected VideoInfo(Parcel in) {
        title = in.readString();
        thumbnailUrl = in.readString();
        alert = in.readString();
        durationInSecond = in.readLong();
        source = in.readString();
        formats = new ArrayList<>();
        // Fills the list directly, so parcelled formats skip the http filter in setFormats. Each
        // element is rebuilt through Format.CREATOR.
        in.readList(formats, Format.class.getClassLoader());
        preferredFormat = in.readParcelable(Format.class.getClassLoader());
        hasMoreData = in.readByte() != 0;
        metaKey = in.readString();
        artist = in.readString();
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

    public boolean isPlayable() {
        // the source is required.
        return getFormats() != null && !getFormats().isEmpty() &&
                !TextUtils.isEmpty(getFormats().get(0).getDownloadUrl())
                && !TextUtils.isEmpty(getSource());
    }

    /**
     * Sort {@link Format} by ascending rank
     */
    public void sortFormats() {
        // A new VideoInfo, or one from JSON without formats, has none to sort.
        if (formats == null) {
            return;
        }
        Collections.sort(formats, new Comparator<Format>() {

            @Override
            public int compare(Format lhs, Format rhs) {

                // Example: ranks 184323 and 122881 differ by 61442, and signum 1 sorts the first
                // after the second. Collections.sort is stable, so equal ranks keep their order.
                return Long.signum(lhs.getRank() - rhs.getRank());

            }
        });
    }

    public boolean hasMoreData() {
        return hasMoreData;
    }

    public int getFormatCount() {
        return formats == null ? 0 : formats.size();
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("title", getTitle());
            json.put("thumbnailUrl", getThumbnailUrl());
            json.put("alert", getAlert());
            json.put("durationInSecond", getDurationInSecond());
            json.put("source", getSource());
            json.put("hasMoreData", hasMoreData());
            json.put("metaKey", getMetaKey());
            json.put("artist", getArtist());
            json.put("extractorType", getExtractorType());

            // The "formats" array is always written, empty when the list is null, so fromJSON
            // always calls setFormats for JSON produced here.
            JSONArray formatsJson = new JSONArray();
            List<Format> formats = getFormats();
            if (formats != null) {
                for (Format format : formats) {
                    formatsJson.put(format.toJSON());
                }
            }

            json.put("formats", formatsJson);

            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public long getDurationInSecond() {
        return durationInSecond;
    }

    public List<Format> getFormats() {
        return formats;
    }

    /**
     * Get the preferred format
     * return null if there is none
     */
    public Format getPreferredFormat() {
        return preferredFormat;
    }

    public String getMetaKey() {
        return metaKey;
    }

    public String getSource() {
        return source;
    }

    public String getAlert() {
        return alert;
    }

    public String getExtractorType() {
        return extractorType;
    }

    public ExtractFrom getExtractFrom() {
        return extractFrom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(thumbnailUrl);
        dest.writeString(alert);
        dest.writeLong(durationInSecond);
        dest.writeString(source);
        dest.writeList(formats);
        // writeParcelable accepts null, so a missing preferred format reads back as null.
        dest.writeParcelable(preferredFormat, flags);
        dest.writeByte((byte) (hasMoreData ? 1 : 0));
        dest.writeString(metaKey);
        dest.writeString(artist);
    }

    public static VideoInfo fromJSON(JSONObject o) throws JSONException {
        VideoInfo videoInfo = new VideoInfo();
        // Missing strings become "" and missing numbers 0 through the opt readers, so null fields
        // turn into empty strings after a round trip.
        videoInfo.setTitle(o.optString("title"));
        videoInfo.setThumbnailUrl(o.optString("thumbnailUrl"));
        videoInfo.setAlert(o.optString("alert"));
        videoInfo.setDurationInSecond(o.optInt("durationInSecond"));
        videoInfo.setSource(o.optString("source"));
        videoInfo.setHasMoreData(o.optBoolean("hasMoreData", false));
        videoInfo.setMetaKey(o.optString("metaKey"));
        videoInfo.setArtist(o.optString("artist"));
        videoInfo.setExtractorType(o.optString("extractorType"));

        JSONArray formatsJson = o.optJSONArray("formats");
        // When "formats" is absent the list stays null. When it is present, setFormats drops
        // entries whose URLs are not http.
        if (formatsJson != null) {
            List<Format> formats = new ArrayList<>();
            for (int i = 0; i < formatsJson.length(); i++) {
                // One entry that is not an object makes getJSONObject throw, which aborts the
                // whole parse.
                formats.add(Format.fromJSON(formatsJson.getJSONObject(i)));
            }

            videoInfo.setFormats(formats);
        }

        return videoInfo;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setExtractFrom(ExtractFrom extractFrom) {
        this.extractFrom = extractFrom;
    }

    public void setExtractorType(String extractorType) {
        this.extractorType = extractorType;
    }

    public void setFormats(List<Format> formats) {
        // Null becomes an empty list that addFormats can still add to.
        this.formats = filterHttpFormats(formats);
    }

    /**
     * Add new formats into current
     */
    public void addFormats(List<Format> formats) {
        if (formats == null) {
            return;
        }

        if (this.formats == null) {
            this.formats = new ArrayList<>();
        }

        // Aliases already present act as keys, and the set is also updated within the loop.
        // Example: existing [a] plus incoming [a, b, b] appends a single b. A null alias also
        // counts as a key.
        Set<String> keys = new HashSet<>();
        for (Format format : this.formats) {
            keys.add(format.getAlias());
        }

        for (Format format : formats) {
            if (keys.contains(format.getAlias())) {
                continue;
            }

            // Unlike setFormats, appended formats are not filtered by URL scheme, and they keep
            // their input order.
            this.formats.add(format);
            keys.add(format.getAlias());
        }
    }

    public void setDurationInSecond(long durationInSecond) {
        this.durationInSecond = durationInSecond;
    }

    public void setMetaKey(String metaKey) {
        this.metaKey = metaKey;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    @Override
    public VideoInfo clone() throws CloneNotSupportedException {
        VideoInfo clone = (VideoInfo) super.clone();

        if (formats != null) {
            // Each Format is cloned, and clone.setFormats reruns the http filter on the copies.
            // Other fields, preferredFormat included, are shared with the original through
            // super.clone.
            List<Format> copyFormats = new LinkedList<>();
            for (Format format : formats) {
                copyFormats.add(format.clone());
            }

            clone.setFormats(copyFormats);
        }

        return clone;
    }

    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns a new list in every case, so later edits to the caller's list do not affect this
     * one.
     */
    private List<Format> filterHttpFormats(List<Format> formats) {
        if (formats == null) {
            return new LinkedList<>();
        }

        List<Format> httpFormats = new LinkedList<>();

        for (Format format : formats) {
            if (isHttpUrl(format.getDownloadUrl())) {
                httpFormats.add(format);
            }
        }

        return httpFormats;
    }

    private boolean isHttpUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            // A relative URL such as "/video.mp4" has no host and is rejected before the scheme is
            // checked.
            if (TextUtils.isEmpty(uri.getHost())) {
                return false;
            }

            return "http".equalsIgnoreCase(uri.getScheme())
                    || "https".equalsIgnoreCase(uri.getScheme());
        } catch (Throwable t) {
            // Unparsable url
        }

        return false;
    }
}
