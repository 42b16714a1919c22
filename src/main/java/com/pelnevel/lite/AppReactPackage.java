/*
 * Registers three native modules with React Native: DevModules, UIModule and VibrationModule. Each
 * is built on the given React context, and no view managers are added. MainApplication's host
 * appends this package after the autolinked packages.
 */
package com.pelnevel.lite;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.pelnevel.lite.module.DevModules;
import com.pelnevel.lite.module.UIModule;
import com.pelnevel.lite.module.VibrationModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new DevModules(reactContext),
                new UIModule(reactContext),
                new VibrationModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list: this package contributes no native UI components.
        return Collections.emptyList();
    }
}
