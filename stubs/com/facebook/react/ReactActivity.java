// Stand-in for React Native's com.facebook.react.ReactActivity: its delegate puts the root view that
// runs the main component on screen.
package com.facebook.react;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ReactActivity extends AppCompatActivity {
    private final ReactActivityDelegate mDelegate;

    protected ReactActivity() {
        mDelegate = createReactActivityDelegate();
    }

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDelegate.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // This builds the instance manager if there is none, while React Native first checks that
        // one exists.
        mDelegate.getReactNativeHost().getReactInstanceManager().onBackPressed(this);
    }

    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }
}
