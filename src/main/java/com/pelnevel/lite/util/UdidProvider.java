/*
 * Returns a device identifier from the generator library and caches it in a static field; a
 * non-empty cached value is returned without locking, while a null or empty result is fetched
 * again on the next call.
 */
package com.pelnevel.lite.util;

import android.content.Context;
import android.text.TextUtils;

public class UdidProvider {

    private static String cachedUdid = null;

    public static String getUdid(Context context) {
        if (!TextUtils.isEmpty(cachedUdid)) {
            return cachedUdid;
        }

        synchronized (UdidProvider.class) {
            cachedUdid = fetchUdid(context);
            return cachedUdid;
        }
    }

    private static String fetchUdid(Context context) {
        return com.dywx.premium.core.udid.impl.UdidGenerator.INSTANCE.getUdid(context, new app.net.callback.ErrorListener() {
            @Override
            public void onError(Exception e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
        }, true);
    }

}
