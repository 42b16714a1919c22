// Stand-in for React Native's com.facebook.react.ReactInstanceManager. No JS engine runs: the React
// context is created when a root view starts the application, and its CatalystInstance holds the
// native modules of the core modules and of every package, in registration order.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final DevSupportManager mDevSupportManager;
    private volatile ReactContext mCurrentReactContext;
    private final List<ReactRootView> mAttachedRootViews = new ArrayList<>();

    ReactInstanceManager(Application application, List<ReactPackage> packages, boolean useDeveloperSupport) {
        mApplication = application;
        mPackages = packages;
        mDevSupportManager = new DevSupportManager(this, useDeveloperSupport);
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public DevSupportManager getDevSupportManager() {
        return mDevSupportManager;
    }

    public synchronized void createReactContextInBackground() {
        // A second call does nothing here, while React Native asserts that it runs only once and
        // points reloads to recreateReactContextInBackground.
        if (mCurrentReactContext == null) {
            recreateReactContextInBackground();
        }
    }

    /** Drops the current context and builds a new one, as a JS reload does. */
    public synchronized void recreateReactContextInBackground() {
        // The context is built on the calling thread before returning, not on a background thread
        // as in React Native.
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new UIManagerModule(context));
        for (ReactPackage reactPackage : mPackages) {
            modules.addAll(reactPackage.createNativeModules(context));
            reactPackage.createViewManagers(context);
        }
        context.initializeWithInstance(new CatalystInstance(modules));
        mCurrentReactContext = context;
        for (ReactRootView rootView : mAttachedRootViews) {
            rootView.runApplication(context);
        }
    }

    void attachRootView(ReactRootView rootView) {
        mAttachedRootViews.add(rootView);
        rootView.runApplication(mCurrentReactContext);
    }

    /**
     * No JS BackHandler listens here, so the back press gets the activity's default back handling, as
     * React Native gives it without one.
     */
    public void onBackPressed(ReactActivity activity) {
        activity.invokeDefaultOnBackPressed();
    }
}
