/*
 * Pulls one metadata text out of a watch page's HTML. A regex finds the first yt.setConfig({...})
 * argument. That JSON holds a watch_next_response string, which is parsed again and walked down a
 * fixed path to the description's metadata rows. Any missing key or index throws, and the result
 * is null.
 */
package com.pelnevel.premium.plugin.youtube;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class YoutubeWatchPageParser {
    static String extractMetadataText(String response) {
        // The lazy match ends at the first "})" after the opening brace.
        Matcher m = Pattern.compile("yt\\.setConfig\\((\\{[\\s\\S]+?\\})\\)").matcher(response);
        if (m.find()) {
            try {
                String watchNextResponse = new JSONObject(m.group(1)).getJSONObject("RELATED_PLAYER_ARGS").getString("watch_next_response");
                JSONArray rows = new JSONObject(watchNextResponse).getJSONObject("contents").getJSONObject("twoColumnWatchNextResults").getJSONObject("results").getJSONObject("results").getJSONArray("contents").getJSONObject(1).getJSONObject("itemSectionRenderer").getJSONArray("contents").getJSONObject(0).getJSONObject("videoDescriptionRenderer").getJSONObject("metadataRowContainer").getJSONObject("metadataRowContainerRenderer").getJSONArray("rows");
                // Reads the second-to-last row's first content; fewer than two rows throws, so the
                // method returns null.
                JSONObject content = rows.getJSONObject(rows.length() - 2).getJSONObject("metadataRowRenderer").getJSONArray("contents").getJSONObject(0);
                String text = content.optString("simpleText");
                // Without simple text, the value is held in the first "runs" entry
                return TextUtils.isEmpty(text) ? content.optJSONArray("runs").getJSONObject(0).getString("text") : text;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
