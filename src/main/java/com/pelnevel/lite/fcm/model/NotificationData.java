/*
 * Gson target for the notification_data JSON of a push. It holds the text, image URLs, heads-up
 * flag and click intent that FcmService uses to build a notification.
 */
package com.pelnevel.lite.fcm.model;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;

public final class NotificationData extends Payload {

  @SerializedName("title") public String title;
  @SerializedName("body") public String body;
  @SerializedName("icon") public String icon;
  @SerializedName("cover_url") public String coverUrl;
  @SerializedName("should_head_up") public boolean shouldHeadUp;
  @SerializedName("click_intent") public String clickIntent;

  /**
   * Parses clickIntent anew on every call and returns null if it does not parse, which makes
   * FcmService.show return false.
   */
  @Override public Intent buildIntent() {
    Intent i = null;

    try {
      i = Intent.parseUri(this.clickIntent, Intent.URI_INTENT_SCHEME);
    } catch (Throwable e) {
      e.printStackTrace();
    }

    return i;
  }

  /**
   * clickIntent is left out of this text.
   */
  @Override public String toString() {
    return "NotificationData{" +
        "title='" + title + '\'' +
        ", body='" + body + '\'' +
        ", icon='" + icon + '\'' +
        ", coverUrl='" + coverUrl + '\'' +
        ", shouldHeadUp=" + shouldHeadUp +
        '}';
  }
}
