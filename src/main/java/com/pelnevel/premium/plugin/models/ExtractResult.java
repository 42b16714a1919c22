/*
 * Holds the outcome of one extraction: an error code, optional page context and video info, a
 * message, an id and an expiry time. toJSON and fromJSON round-trip it through org.json and hand
 * the nested objects to PageContext and VideoInfo. Both directions use the key spelled
 * "expriation", so renaming it on one side alone loses the expiry.
 */
package com.pelnevel.premium.plugin.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtractResult {

    /**
     * Starts as OK, so a result reports a failure only after setError is called.
     */
    private ExtractError error = ExtractError.OK;

    private PageContext context;

    private VideoInfo videoInfo;

    private String message;

    // Expiry time in milliseconds
    // When 0, expiration disabled
    private long expiration;

    private String id;

    public String getId() {
        return id;
    }

    public ExtractError getError() {
        return error;
    }

    public long getExpiration() {
        return expiration;
    }

    public PageContext getContext() {
        return context;
    }

    public String getMessage() {
        return message;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setContext(PageContext context) {
        this.context = context;
    }

    public void setVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public void setError(ExtractError error) {
        this.error = error;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    public void setId(String id) {
        this.id = id;
    }

    public boolean isExpired() {
        // Zero means the result never expires. Otherwise it counts as expired once the stored
        // millisecond time is earlier than the current clock.
        return expiration != 0 && expiration < System.currentTimeMillis();
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("error", error.name());
            json.put("message", message);
            json.put("expriation", expiration);
            json.put("id", id);
            if (context != null) {
                json.put("context", context.toJSON());
            }
            if (videoInfo != null) {
                json.put("videoInfo", videoInfo.toJSON());
            }

            return json;
        } catch (JSONException e) {
            // A JSONException makes the whole result null instead of returning a partial object,
            // so callers must check for null.
            return null;
        }
    }

    public static ExtractResult fromJSON(JSONObject json) throws JSONException {
        ExtractResult result = new ExtractResult();

        // This throws JSONException when "error" is missing, and valueOf throws
        // IllegalArgumentException for a name that is not an ExtractError constant.
        result.setError(ExtractError.valueOf(json.getString("error")));

        if (json.has("context")) {
            result.setContext(PageContext.fromJSON(json.getJSONObject("context")));
        }

        if (json.has("videoInfo")) {
            result.setVideoInfo(VideoInfo.fromJSON(json.getJSONObject("videoInfo")));
        }

        // The opt readers give "" for a missing message or id and 0 for a missing expiry, so an
        // absent expiry reads back as "never expires".
        result.setMessage(json.optString("message"));
        result.setExpiration(json.optLong("expriation"));
        result.setId(json.optString("id"));

        return result;
    }

}
