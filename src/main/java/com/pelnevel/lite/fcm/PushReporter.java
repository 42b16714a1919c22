/*
 * Sends one analytics event named Push, carrying the given action, the campaign id and the
 * report_meta extra read from the click intent URI. If that URI does not parse, reportMeta is null
 * and the event is still sent.
 */
package com.pelnevel.lite.fcm;

import android.content.Intent;

import com.pelnevel.lite.EventBuilder;

public class PushReporter {

  public static void report(String action,
                            String title,
                            String body,
                            String campaignId,
                            String clickIntent) {
    String reportMeta;
    try {
      Intent intent = Intent.parseUri(clickIntent, Intent.URI_INTENT_SCHEME);
      reportMeta = intent.getStringExtra("report_meta");
    } catch (Exception e) {
      reportMeta = null;
      e.printStackTrace();
    }

    EventBuilder builder = EventBuilder.create();
    builder.setName("Push");
    builder.setAction(action);
    builder.put("campaign_id", campaignId);
    builder.putJson(reportMeta);
    builder.send();
  }
}
