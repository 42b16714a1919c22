/*
 * Exposes a React Native module named DevHelper whose reload call asks the dev support manager to
 * reload the JavaScript bundle. The reload is queued as a UI block on the UI manager module, so it
 * runs when the UI manager next executes its queued blocks on the UI thread rather than on the
 * calling bridge thread.
 */
package com.pelnevel.lite.module;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.pelnevel.lite.MainApplication;

public class DevModules extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "DevHelper";

    public DevModules(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Reads the host from the application singleton on every call, so it follows whatever host the
     * application holds at that moment.
     */
    protected ReactNativeHost getReactNativeHost() {
        return MainApplication.getInstance().getReactNativeHost();
    }

    @ReactMethod
    public void reload() {
        getReactApplicationContext()
                .getNativeModule(UIManagerModule.class)
                .addUIBlock(new UIBlock() {
                    @Override
                    public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                        getReactNativeHost().getReactInstanceManager().getDevSupportManager().handleReloadJS();
                    }
                });
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
