// Stand-in for React Native's com.facebook.react.devsupport.interfaces.DevSupportManager. With developer
// support off (React Native's DisabledDevSupportManager) a reload request does nothing; on, it builds a
// new React context as a JS reload does. Requests are counted either way.
package com.facebook.react.devsupport.interfaces;

import com.facebook.react.ReactInstanceManager;

public class DevSupportManager {
    private final ReactInstanceManager mReactInstanceManager;
    private final boolean mEnabled;
    private int mReloadRequests;

    public DevSupportManager(ReactInstanceManager reactInstanceManager, boolean enabled) {
        mReactInstanceManager = reactInstanceManager;
        mEnabled = enabled;
    }

    public void handleReloadJS() {
        mReloadRequests++;
        if (mEnabled) {
            mReactInstanceManager.recreateReactContextInBackground();
        }
    }

    public int getReloadRequests() {
        return mReloadRequests;
    }
}
