/*
 * Exposes the device vibrator to JavaScript as RNVibration with three calls: a fixed duration, an
 * on/off pattern and cancel. Each call looks up the vibrator service afresh, does nothing when it
 * is absent, and swallows any exception, so callers get no error back.
 */
package com.pelnevel.lite.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Vibrator;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = VibrationModule.NAME)
@SuppressLint("MissingPermission")
public class VibrationModule extends ReactContextBaseJavaModule {

    public static final String NAME = "RNVibration";

    public VibrationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /*
     * Trigger vibration with alternate patterns (on millis., off millis., on millis, ...)
     */
    @ReactMethod
    public void vibrateByPattern(ReadableArray pattern, int repeat) {
        try {
            Vibrator v = (Vibrator) getReactApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                // JavaScript numbers arrive as ints and are widened to the long timings the
                // vibrator API takes; a null pattern throws here and the exception is swallowed.
                long[] timings = new long[pattern.size()];
                for (int i = 0; i < pattern.size(); i++) {
                    timings[i] = pattern.getInt(i);
                }

                // repeat is the pattern index to loop from, or -1 to play once; an index past the
                // end of the pattern makes the platform throw, which the catch hides.
                v.vibrate(timings, repeat);
            }
        } catch (Exception ignored) {
        }
    }

    @ReactMethod
    public void cancel() {
        try {
            Vibrator v = (Vibrator) getReactApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.cancel();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /*
     * Trigger vibration for a set duration
     */
    @ReactMethod
    public void vibrate(int ms) {
        try {
            Vibrator v = (Vibrator) getReactApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(ms);
            }
        } catch (Exception ignored) {
        }
    }

}
