/*
 * Logs every broadcast it receives, whatever its action, and then asks the shared
 * NetworkChangeNotifier to re-read the active network and notify its listeners.
 */
package com.pelnevel.lite.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ConnectivityChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentUri = intent != null ? intent.toUri(Intent.URI_INTENT_SCHEME) : "null";
        Log.i("ConnectivityChangedRcvr", "onReceive() intent = " + intentUri);
        NetworkChangeNotifier.getInstance().refreshNetworkState(context);
    }
}
