/*
 * Describes notification channels as enum constants, each building its own NotificationChannel.
 * ensureChannel registers the channel on Android O and later the first time it is called and
 * always returns the channel id for building notifications.
 */
package com.pelnevel.lite.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public enum NotificationChannelType {

    FCM_PUSH_DEFAULT("fcm_default_channel", "push") {
        @Override
        public NotificationChannel createChannel(Context context) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            return channel;
        }
    },
    ;

    protected final String channelId;
    protected final String channelName;

    /**
     * Per-constant flag held only in memory; once set, later ensureChannel calls in this process
     * skip registration.
     */
    private boolean channelCreated;

    NotificationChannelType(String channelId, String channelName) {
        this.channelId = channelId;
        this.channelName = channelName;
    }

    public abstract NotificationChannel createChannel(Context context);

    public String ensureChannel(Context context) {
        // Below Android O no channel is created, but the id is still returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelCreated) {
            final NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(createChannel(context));
            }
            channelCreated = true;
        }
        return channelId;
    }
}
