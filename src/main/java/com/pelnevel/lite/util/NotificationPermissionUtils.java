/*
 * Reports whether notifications are enabled for this app, using the application context.
 */
package com.pelnevel.lite.util;

import androidx.core.app.NotificationManagerCompat;

import com.pelnevel.lite.MainApplication;

public class NotificationPermissionUtils {
    public static boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(MainApplication.getInstance().getApplicationContext()).areNotificationsEnabled();
    }
}
