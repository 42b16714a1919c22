/*
 * Delivers named events with optional map payloads to JavaScript listeners through the device
 * event emitter. A lazily created singleton holds no state. sendEvent looks up the current React
 * context from the application's host on each call. emitEvent silently drops the event when there
 * is no context yet or the name is empty.
 */
package com.pelnevel.lite;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class JsEventEmitter {

    public static JsEventEmitter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void sendEvent(String event, @Nullable WritableMap params) {
        emitEvent(getReactContext(), event, params);
    }

    private JsEventEmitter() {
    }

    public void emitEvent(ReactContext reactContext, String event, @Nullable WritableMap params) {
        if (reactContext == null || TextUtils.isEmpty(event)) {
            return;
        }

        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(event, params);
    }


    private ReactContext getReactContext() {
        return MainApplication.getInstance().getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    private static class InstanceHolder {
        private final static JsEventEmitter INSTANCE = new JsEventEmitter();
    }
}
