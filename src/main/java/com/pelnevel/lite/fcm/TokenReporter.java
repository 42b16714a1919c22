/*
 * Uploads the current FCM token to the push server until a request for it succeeds, with a daily
 * cap on attempts for the same token. A single, lazily created instance registers itself for
 * network changes, so report runs both on a new token and on every connectivity change. Before
 * sending, report records the token as the one being tried, and only a 200 response marks it as
 * reported, which ends attempts for that token. All of this state lives in shared preferences
 * through TokenStore.
 */
package com.pelnevel.lite.fcm;

import android.content.Context;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelnevel.core.R;
import com.pelnevel.lite.AppPreferences;
import com.pelnevel.lite.MainApplication;
import com.pelnevel.lite.receiver.NetworkChangeNotifier;
import com.pelnevel.lite.util.DateUtils;
import com.pelnevel.lite.util.NetworkUtils;
import com.pelnevel.lite.util.PushUrls;
import com.pelnevel.lite.util.UdidProvider;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenReporter implements NetworkChangeNotifier.Listener {

  /**
   * volatile makes the double-checked locking in getInstance publish a fully constructed object.
   */
  private volatile static TokenReporter instance;

  private OkHttpClient client = MainApplication.getInstance().getOkHttpClient();

  private TokenReporter() {
    NetworkChangeNotifier.getInstance().addListener(this);
  }

  public static TokenReporter getInstance() {
    if (instance == null) {
      synchronized (TokenReporter.class) {
        if (instance == null) {
          instance = new TokenReporter();
        }
      }
    }

    return instance;
  }

  @Override public void onNetworkChanged(NetworkInfo networkInfo) {
    report();
  }

  /**
   * synchronized serializes the checks and the trying-token bookkeeping. The request completes
   * asynchronously, so the reported-token check only takes effect after a 200 comes back.
   */
  public synchronized void report() {
    Context context = MainApplication.getInstance().getApplicationContext();

    int resultCode = GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(context);

    if (resultCode != ConnectionResult.SUCCESS) {
      return;
    }

    String token = AppPreferences.getFcmToken();

    if (!NetworkUtils.isNetworkConnected(context)) {
      return;
    }

    if (TextUtils.equals(token, TokenStore.getReportedToken())) {
      // here means successful updated before, do nothing
      return;
    }

    if (!shouldReport(token)) {
      return;
    }

    // The token is saved before the request, so each attempt counts toward the daily limit whether
    // it succeeds or not.
    TokenStore.saveTryingToken(token);

    Request request = buildRequest(context, token);

    client.newCall(request)
        .enqueue(new Callback() {
          // A failure is only logged; the next new token or network change triggers another
          // attempt.
          @Override public void onFailure(Call call, IOException e) {
            Crashlytics.logException(new RuntimeException("Report failed.", e));
          }

          @Override public void onResponse(Call call, Response response) throws IOException {
            boolean isSuccess = response.code() == 200;
            response.close();

            if (isSuccess) {
              TokenStore.saveReportedToken(token);
              Log.d("FcmTokenReporter", "success update token: " + token);
            }
          }
        });
  }

  /**
   * If building the JSON throws, the request is posted with an empty body.
   */
  private static Request buildRequest(Context context, String token) {
    String bodyJson = "";

    try {
      JSONObject object = new JSONObject();
      object.put("appId", context.getResources()
          .getString(R.string.push_app_id));
      object.put("udid", UdidProvider.getUdid(context));
      object.put("token", token);
      object.put("platform", "AND");
      object.put("pn", "com.pelnevel.core");

      bodyJson = object.toString();
    } catch (JSONException e) {
      // do nothing
    }

    return new Request.Builder().url(PushUrls.getTokenUpsertUrl())
        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bodyJson))
        .build();
  }

  /**
   * token update failure rules
   * 1. Any token, limits to retry 3 times max per day.
   * 2. The per-day limit would be reset at next day.
   */
  private static boolean shouldReport(String token) {
    // A token different from the last one tried is always allowed, and saveTryingToken then
    // restarts its count at zero.
    boolean isNotSameToken = !TextUtils.equals(token, TokenStore.getTryingToken());

    if (isNotSameToken) {
      return true;
    }

    int daysBetweenLatestRetryToToday =
        DateUtils.daysBetween(System.currentTimeMillis(), TokenStore.getLastReportTime());

    if (daysBetweenLatestRetryToToday != 0) {
      return true;
    }

    // For one token on one day, saveTryingToken stores counts 0, 1, 2 and 3 on successive
    // attempts, and this check lets counts 0, 1 and 2 through. So four requests are sent and the
    // fifth attempt is refused until the day count is no longer zero.
    return TokenStore.getRetryTimes() < 3;
  }

  /**
   * Keeps in preferences the last token tried, its time and daily retry count, and the last token
   * the server accepted. Writes use apply(), so they are committed asynchronously.
   */
  private static class TokenStore {
    static int getRetryTimes() {
      return AppPreferences.getPrefs()
          .getInt("KEY_FCM_DAILY_RETRY_TIMES_OF_REPORT_TOKEN", 0);
    }

    static long getLastReportTime() {
      return AppPreferences.getPrefs()
          .getLong("KEY_FCM_LAST_TIME_OF_REPORT_TOKEN", 0);
    }

    static String getReportedToken() {
      return AppPreferences.getPrefs()
          .getString("KEY_FCM_LATEST_TOKEN_REPORTED_SUCCESS", null);
    }

    static String getTryingToken() {
      return AppPreferences.getPrefs()
          .getString("KEY_FCM_LATEST_TOKEN_TRY_TO_REPORT", null);
    }

    static void saveReportedToken(String reportedToken) {
      AppPreferences.getPrefs()
          .edit()
          .putString("KEY_FCM_LATEST_TOKEN_REPORTED_SUCCESS", reportedToken)
          .apply();
    }

    static void saveTryingToken(String tryingToken) {
      long nowTime = System.currentTimeMillis();

      int retryTimes = 0;
      // The count grows only when the same token is retried and DateUtils.daysBetween reports zero
      // days; otherwise it restarts at 0.
      if (TextUtils.equals(tryingToken, getTryingToken()) && DateUtils.daysBetween(nowTime, getLastReportTime()) == 0) {
        retryTimes = getRetryTimes() + 1;
      }

      AppPreferences.getPrefs()
          .edit()
          .putString("KEY_FCM_LATEST_TOKEN_TRY_TO_REPORT", tryingToken)
          .putLong("KEY_FCM_LAST_TIME_OF_REPORT_TOKEN", nowTime)
          .putInt("KEY_FCM_DAILY_RETRY_TIMES_OF_REPORT_TOKEN", retryTimes)
          .apply();
    }
  }
}
