/*
 * Hosts the React Native component "Alvatix" in a gesture-handler root view, with props from
 * InitialPropsBuilder passed as launch options. On creation it records itself in a static field,
 * bumps the launch count and applies immersive mode. On newer Android versions it also listens for
 * connectivity changes until it is destroyed. Back presses move the task to the background, and
 * configuration changes are rebroadcast as an intent.
 */
package com.pelnevel.lite;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.pelnevel.lite.util.WindowUtils;
import com.pelnevel.lite.receiver.ConnectivityChangedReceiver;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

public class MainActivity extends ReactActivity {

    private static MainActivity instance;

    private ConnectivityChangedReceiver connectivityReceiver = null;


    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Sends the task to the background instead of finishing the activity.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        // Listeners match on the action "onConfigurationChanged", and the Configuration travels
        // under the extra "newConfig".
        sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed instead of savedInstanceState, so no saved state is handed to the
        // framework when the activity is recreated.
        super.onCreate(null);
        instance = this;
        AppPreferences.incrementLaunchCount();
        // From Android 7.0 on, CONNECTIVITY_ACTION reaches only receivers registered at runtime,
        // so one is registered here and released in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(Integer.MAX_VALUE);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            connectivityReceiver = new ConnectivityChangedReceiver();
            registerReceiver(connectivityReceiver, intentFilter);
        }
        WindowUtils.setImmersiveMode(getWindow());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field stays null below API 24 because no receiver was registered. Clearing it after
        // unregistering prevents a second unregister call.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    private ReactRootView rootView;

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "Alvatix";
    }

    /**
     * Returns a delegate whose root view supports gesture handling and whose
     * launch options carry the initial props.
     */
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected ReactRootView createRootView() {
                MainActivity.this.rootView = new RNGestureHandlerEnabledRootView(MainActivity.this);
                return MainActivity.this.rootView;
            }
            @Override
            protected Bundle getLaunchOptions() {
                // Props are rebuilt each time the delegate asks for them, so they reflect the
                // current preferences and referrer data.
                return InitialPropsBuilder.buildInitialPropsBundle();
            }
        };
    }


}
