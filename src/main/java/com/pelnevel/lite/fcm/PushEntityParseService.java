/*
 * Handles taps on push notifications. FcmService's PendingIntent starts this service with the
 * redirect_fcm action and with extras holding the click intent, serialized as a URI string, plus
 * the campaign, title and body. onStartCommand rebuilds that intent, launches its activity,
 * reports a click event and then stops the service.
 */
package com.pelnevel.lite.fcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.pelnevel.lite.util.ActivityLauncher;

public class PushEntityParseService extends Service {

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Intents with any other action are ignored. Each start is stopped with its own startId, and
   * START_NOT_STICKY keeps the system from restarting the service.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) {
      return START_NOT_STICKY;
    }

    Log.d("PushEntityParseService", "Got push action, " + intent.toString());

    String action = intent.getAction();

    if ("redirect_fcm".equals(action)) {
      String intentUri = intent.getStringExtra("intent");

      String campaignId = intent.getStringExtra("campaignId");
      String title = intent.getStringExtra("title");
      String body = intent.getStringExtra("body");

      launchIntent(intentUri, campaignId);
      // The click is reported even when the intent string is empty or fails to parse.
      PushReporter.report("click", title, body, campaignId, intentUri);
    }

    stopSelf(startId);
    return START_NOT_STICKY;
  }

  private void launchIntent(String intentStr, String campaignId) {
    if (TextUtils.isEmpty(intentStr)) {
      return;
    }

    Intent fcmIntent = null;

    try {
      fcmIntent = Intent.parseUri(intentStr, Intent.URI_INTENT_SCHEME);
    } catch (Throwable e) {
      e.printStackTrace();
      Crashlytics.logException(e);
      return;
    }

    fcmIntent.putExtra("launch_from", "push");
    fcmIntent.putExtra("app_start_pos", "push");
    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
    // context, not from an activity.
    fcmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    ActivityLauncher.startActivitySafely(getApplicationContext(), fcmIntent);
  }

  public static Intent buildIntent(Context context,
                                   Intent payload,
                                   String campaignId,
                                   String title,
                                   String body) {
    Intent intent = new Intent(context, PushEntityParseService.class);
    // The payload intent is flattened with URI_INTENT_SCHEME, the same scheme launchIntent uses to
    // parse it back.
    intent.setPackage("com.pelnevel.core");
    intent.setAction("redirect_fcm");
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("intent", payload.toUri(Intent.URI_INTENT_SCHEME));
    intent.putExtra("campaignId", campaignId);
    intent.putExtra("title", title);
    intent.putExtra("body", body);
    return intent;
  }
}
