// Stand-in for react-native-gesture-handler's RNGestureHandlerEnabledRootView (npm): a ReactRootView
// (no native gesture handling without the JS side).
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

public class RNGestureHandlerEnabledRootView extends ReactRootView {
    public RNGestureHandlerEnabledRootView(Context context) {
        super(context);
    }
}
