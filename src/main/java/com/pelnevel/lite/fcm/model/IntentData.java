/*
 * A payload whose intent field holds an intent URI; buildIntent parses it with URI_INTENT_SCHEME
 * and returns null when parsing fails.
 */
package com.pelnevel.lite.fcm.model;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;

public final class IntentData extends Payload {

  @SerializedName("intent") public String intent;

  @Override protected Intent buildIntent() {
    Intent i = null;

    try {
      i = Intent.parseUri(this.intent, Intent.URI_INTENT_SCHEME);
    } catch (Throwable e) {
      e.printStackTrace();
    }

    return i;
  }
}
