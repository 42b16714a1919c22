// Stand-in for React Native's com.facebook.react.ReactNativeHost: builds one ReactInstanceManager from
// the app's packages on first request.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages(), getUseDeveloperSupport());
        }
        return mReactInstanceManager;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    /** Where the developer server finds the JS bundle; no bundle is loaded here. */
    protected String getJSMainModuleName() {
        return "index.android";
    }
}
