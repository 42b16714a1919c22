// Stand-in for React Native's com.facebook.react.uimanager.UIManagerModule (core module "UIManager"):
// UI blocks run on the UI thread with the next batch of UI operations.
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class UIManagerModule extends ReactContextBaseJavaModule {
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final NativeViewHierarchyManager mNativeViewHierarchyManager = new NativeViewHierarchyManager();

    public UIManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    /**
     * Posted straight to the main looper; React Native waits for a UI batch.
     */
    public void addUIBlock(UIBlock block) {
        mUiHandler.post(() -> block.execute(mNativeViewHierarchyManager));
    }
}
