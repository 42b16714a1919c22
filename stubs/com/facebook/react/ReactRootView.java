// Stand-in for React Native's com.facebook.react.ReactRootView. With no JS to render the component, it
// shows the component name and its initial properties as text once the React context runs it.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.react.bridge.ReactContext;

public class ReactRootView extends FrameLayout {
    private String mJSModuleName;
    private Bundle mAppProperties;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
                                      Bundle initialProperties) {
        // Starting twice attaches the view twice here, while React Native asserts that a root view
        // is started only once.
        mJSModuleName = moduleName;
        mAppProperties = initialProperties;
        reactInstanceManager.createReactContextInBackground();
        reactInstanceManager.attachRootView(this);
    }

    void runApplication(ReactContext reactContext) {
        if (reactContext == null) {
            return;
        }
        removeAllViews();
        TextView view = new TextView(getContext());
        StringBuilder text = new StringBuilder(mJSModuleName);
        if (mAppProperties != null) {
            for (String key : mAppProperties.keySet()) {
                text.append('\n').append(key).append(": ").append(mAppProperties.get(key));
            }
        }
        view.setText(text);
        addView(view);
    }

    public String getJSModuleName() {
        return mJSModuleName;
    }

    public Bundle getAppProperties() {
        return mAppProperties;
    }
}
