/*
 * Maps the type string of a push message to the data-map key holding its JSON and to the Payload
 * class Gson decodes that JSON into. For example, type notification reads notification_data as
 * NotificationData.
 */
package com.pelnevel.lite.fcm.model;

import java.util.HashMap;
import java.util.Map;

public enum PayloadType {
  /**
   * "notification", used to show notification in notification bar
   */
  NOTIFICATION("notification", "notification_data", NotificationData.class),

  NEW_COMMENT("new_comment", "new_comment_data", NewCommentData.class),

  INTENT("intent", "intent_data", IntentData.class);

  private static final Map<String, PayloadType> BY_KEY = new HashMap<>();

  static {
    for (PayloadType type : values()) {
      BY_KEY.put(type.getKey(), type);
    }
  }

  private final String key;
  private final String dataKey;
  private final Class<? extends Payload> payloadClass;

  PayloadType(String key, String dataKey, Class<? extends Payload> payloadClass) {
    this.key = key;
    this.dataKey = dataKey;
    this.payloadClass = payloadClass;
  }

  public String getKey() {
    return key;
  }

  public Class<? extends Payload> getPayloadClass() {
    return payloadClass;
  }

  public String getDataKey() {
    return dataKey;
  }

  public static PayloadType fromKey(String key) {
    return BY_KEY.get(key);
  }
}
