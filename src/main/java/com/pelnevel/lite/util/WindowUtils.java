/*
 * Lets window content extend behind the status and navigation bars while the bars stay visible; a
 * null window is ignored.
 */
package com.pelnevel.lite.util;

import android.view.View;
import android.view.Window;

public class WindowUtils {
    public static void setImmersiveMode(Window window) {
        if (window == null) {
            return;
        }
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
