/*
 * Turns incoming Firebase data messages into system notifications and passes new registration
 * tokens to TokenReporter. PushMessage.parse decodes each message, and only the notification type
 * reaches show. show reports push events through PushReporter, checks notification permission,
 * builds a high-priority notification and hands it to showWithImages. When an icon or cover URL is
 * set, Glide loads the images on an IO thread and the notification is posted from the main thread;
 * otherwise it is posted at once. Tapping the notification starts PushEntityParseService rather
 * than the payload's own activity.
 */
package com.pelnevel.lite.fcm;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnevel.core.R;
import com.pelnevel.lite.AppPreferences;
import com.pelnevel.lite.fcm.model.NotificationData;
import com.pelnevel.lite.fcm.model.Payload;
import com.pelnevel.lite.fcm.model.PayloadType;
import com.pelnevel.lite.fcm.model.PushMessage;
import com.pelnevel.lite.util.NotificationChannelType;
import com.pelnevel.lite.util.NotificationPermissionUtils;

import java.util.Random;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FcmService extends FirebaseMessagingService {

  private static final String TAG = FcmService.class.getSimpleName();

  /**
   * Adds the low 12 bits of the current time (0 to 4095) to order, so with 100081 the id falls
   * between 100081 and 104176; a low-bits value of 291, for example, gives 100372. This varies the
   * id from one push to the next.
   */
  private static int offsetId(int order) {
    //get small offset from time
    int offset = (int) (System.currentTimeMillis() & 0xfff);
    return order + offset;
  }

  @Override public void onNewToken(String token) {
    Log.d(TAG, "onNewToken: " + token);
    super.onNewToken(token);

    // The token is stored first because TokenReporter.report reads it back from AppPreferences and
    // does not take it as an argument.
    AppPreferences.saveFcmToken(token);

    TokenReporter.getInstance().report();
  }

  @Override public void onMessageReceived(RemoteMessage remoteMessage) {
    if (remoteMessage == null) {
      return;
    }

    handleMessage(this, remoteMessage);
  }

  /**
   * Messages that fail to parse return null and are dropped, and parsed messages of any type other
   * than NOTIFICATION are dropped as well.
   */
  private static void handleMessage(Context context, RemoteMessage remoteMessage) {
    PushMessage pushMessage = PushMessage.parse(remoteMessage);

    if (pushMessage == null) {
      return;
    }

    if (pushMessage.type == PayloadType.NOTIFICATION) {
      show(context, pushMessage);
    }
  }

  /**
   * Returns true once the notification has been handed off for posting, which may finish later on
   * another thread. Returns false for a non-notification payload, for missing notification
   * permission, or for a click intent that does not parse.
   */
  public static boolean show(Context context, PushMessage pushMessage) {
    Payload payload = pushMessage.data;

    if (payload instanceof NotificationData) {
      NotificationData notification = (NotificationData) payload;

      // The arrive event is sent before the permission check, so arrival is counted even when
      // nothing can be shown.
      if (pushMessage.arrive) {
        PushReporter.report("arrive", notification.title, notification.body, pushMessage.campaignId,
            notification.clickIntent);
      }

      if (!NotificationPermissionUtils.areNotificationsEnabled()) {
        PushReporter.report("no.permission", notification.title, notification.body, pushMessage.campaignId,
            notification.clickIntent);
        return false;
      }

      String campaignId = pushMessage.campaignId;

      String channelId = NotificationChannelType.FCM_PUSH_DEFAULT.ensureChannel(context);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
      builder.setSmallIcon(R.drawable.ic_stat_kupee);
      builder.setContentTitle(notification.title);
      builder.setContentText(notification.body);
      builder.setAutoCancel(true);
      builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
      builder.setPriority(NotificationCompat.PRIORITY_HIGH);

      if (notification.shouldHeadUp) {
        // set notification to high priority, causes "pop-up" (heads up) to display
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
      }

      // getIntent parses clickIntent here; if it yields null, the builder is discarded and no show
      // event is sent.
      if (notification.getIntent() == null) {
        return false;
      }

      // The show event below is sent as soon as posting is scheduled, before any image load
      // finishes.
      showWithImages(context, builder, notification, campaignId);

      PushReporter.report("show", notification.title, notification.body, pushMessage.campaignId,
          notification.clickIntent);

      return true;
    }

    return false;
  }

  private static void showWithImages(
      Context context,
      NotificationCompat.Builder builder,
      NotificationData notification,
      String campaignId) {

    // With neither image URL set, the notification is posted on the calling thread without any
    // image work.
    if (TextUtils.isEmpty(notification.icon) && TextUtils.isEmpty(notification.coverUrl)) {
      showNotification(context, builder, notification, campaignId);
      return;
    }

    // Glide's get() blocks until the bitmap arrives, hence subscribeOn(io), and
    // observeOn(mainThread) posts the result from the main thread. Both loaders swallow their own
    // exceptions, so a failed image only leaves that part unset.
    Observable.create(new Observable.OnSubscribe<NotificationCompat.Builder>() {
      @Override public void call(Subscriber<? super NotificationCompat.Builder> subscriber) {
        if (!TextUtils.isEmpty(notification.icon)) {
          loadIconInto(context, builder, notification.icon);
        }

        if (!TextUtils.isEmpty(notification.coverUrl)) {
          loadCoverInto(context, builder, notification.coverUrl);
        }

        subscriber.onNext(builder);
        subscriber.onCompleted();
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<NotificationCompat.Builder>() {
          @Override public void call(NotificationCompat.Builder manipulatedBuilder) {
            showNotification(context, manipulatedBuilder, notification, campaignId);
          }
        }, new Action1<Throwable>() {
          // Any error is logged, and the notification is still posted with whatever the builder
          // already held.
          @Override public void call(Throwable throwable) {
            Crashlytics.logException(throwable);
            showNotification(context, builder, notification, campaignId);
          }
        });
  }

  private static void showNotification(Context context,
                                       NotificationCompat.Builder builder,
                                       NotificationData notification,
                                       String campaignId) {
    // A random request code keeps each PendingIntent distinct, so one notification's extras do not
    // replace another's. FLAG_ONE_SHOT lets the PendingIntent fire only once.
    PendingIntent contentIntent = PendingIntent.getService(context, new Random().nextInt(),
        PushEntityParseService.buildIntent(context, notification.getIntent(), campaignId,
            notification.title, notification.body),
        PendingIntent.FLAG_ONE_SHOT);
    builder.setContentIntent(contentIntent);

    int notificationId = offsetId(100081);
    NotificationManagerCompat.from(context).notify(notificationId, builder.build());
  }

  /**
   * The icon is fetched at 200x200 pixels and becomes the large icon only if a bitmap came back.
   */
  private static void loadIconInto(Context context, NotificationCompat.Builder builder, String icon) {
    Bitmap bitmap = null;
    try {
      bitmap = Glide.with(context)
          .asBitmap()
          .load(icon)
          .submit(200, 200)
          .get();
    } catch (Exception e) {
      // do nothing
    } finally {
      if (bitmap != null) {
        builder.setLargeIcon(bitmap);
      }
    }
  }

  /**
   * The cover is loaded at full size into a BigPictureStyle, and passing null to bigLargeIcon
   * hides the large icon while the notification is expanded.
   */
  private static void loadCoverInto(Context context, NotificationCompat.Builder builder, String coverUrl) {
    Bitmap bitmap = null;
    try {
      bitmap = Glide.with(context)
              .asBitmap()
              .load(coverUrl)
              .submit()
              .get();
    } catch (Exception e) {
      // do nothing
    } finally {
      if (bitmap != null) {
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        style.bigPicture(bitmap);
        style.bigLargeIcon((Bitmap) null);
        builder.setStyle(style);
      }
    }
  }
}
