/*
 * Decodes a Firebase data message into its report flag, campaign id, payload type and Gson-decoded
 * payload. It returns null when the data map is empty, the type is unknown, the payload JSON is
 * missing, or arrival reporting lacks a campaign id.
 */
package com.pelnevel.lite.fcm.model;

import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

public final class PushMessage {

  public final boolean arrive;
  public final String campaignId;
  public final PayloadType type;
  public final Payload data;

  public PushMessage(boolean arrive, String campaignId, PayloadType type, Payload data) {
    this.arrive = arrive;
    this.campaignId = campaignId;
    this.type = type;
    this.data = data;
  }

  public static PushMessage parse(RemoteMessage message) {
    Map<String, String> dataMap = message.getData();

    if (dataMap == null || dataMap.size() <= 0) {
      return null;
    }

    // Boolean.valueOf gives true only for the text true, in any letter case, so a missing
    // report_arrive means false.
    boolean arrive = Boolean.valueOf(dataMap.get("report_arrive"));
    String campaignId = dataMap.get("campaign_id");
    String typeStr = dataMap.get("type");

    if (arrive && TextUtils.isEmpty(campaignId)) {
      return null;
    }

    PayloadType type = PayloadType.fromKey(typeStr);

    if (type == null) {
      return null;
    }

    String payloadJson = dataMap.get(type.getDataKey());

    if (TextUtils.isEmpty(payloadJson)) {
      return null;
    }

    Payload payload = null;

    try {
      // Malformed JSON is logged, and the message is still returned with a null payload, which
      // FcmService.show then declines to display.
      payload = new Gson().fromJson(payloadJson, type.getPayloadClass());
    } catch (JsonSyntaxException e) {
      e.printStackTrace();
    }

    return new PushMessage(arrive, campaignId, type, payload);
  }
}
