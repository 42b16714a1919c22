/*
 * Receives broadcasts and logs each incoming intent as a URI string. For the install-referrer
 * action it reads the "referrer" extra and passes it to the ReferrerManager singleton, tagged as
 * coming from the broadcast source.
 */
package com.pelnevel.lite.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelnevel.lite.ReferrerManager;

public class AppCampaignTrackingReceiver extends BroadcastReceiver {

    private static final String TAG = AppCampaignTrackingReceiver.class.getSimpleName();

    /**
     * 解析referrer
     * @param context 上下文
     * @param trackIntent intent
     */
    private void trackReferrer(Context context, Intent trackIntent) {
        // Catching Throwable means any failure while reading the extra or handling the referrer is
        // only printed and never leaves the broadcast callback.
        try {
            String referrer = trackIntent.getStringExtra("referrer");
            ReferrerManager.getInstance(context).handleReferrer(referrer, ReferrerManager.ReferrerSource.GP_BROADCAST);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentUri = intent != null ? intent.toUri(Intent.URI_INTENT_SCHEME) : "null";
        Log.i(TAG, "onReceive() intent = " + intentUri);
        // A null intent, or any other action, is logged above but otherwise ignored.
        if (intent != null && "com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            this.trackReferrer(context, intent);
        }
    }
}
