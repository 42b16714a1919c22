/*
 * Supplies the fixed server address used to upsert push tokens.
 */
package com.pelnevel.lite.util;

public class PushUrls {
    public static String getTokenUpsertUrl() {
        return "https://push.app.example/push/token/v1/upsert";
    }
}
