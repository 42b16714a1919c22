/*
 * Resolves an upper-case country code, preferring the network operator's country and falling back
 * to the SIM's. The network lookup saves each non-empty result under the region preference, and it
 * falls back to that saved value when the network reports nothing or the lookup throws.
 */
package com.pelnevel.lite.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelnevel.lite.AppPreferences;

public class RegionUtils {

    public static String getRegion(Context context) {
        String regionString = getNetworkRegion(context);
        if (TextUtils.isEmpty(regionString)) {
            return getSimRegion(context);
        }
        return regionString;
    }

    public static String getNetworkRegion(Context context) {
        SharedPreferences prefs = AppPreferences.getPrefs();
        String region;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (!TextUtils.isEmpty(tm.getNetworkCountryIso())) {
                // A network code of de, for example, is stored and returned as DE.
                region = tm.getNetworkCountryIso().toUpperCase();
                prefs.edit().putString("region", region).apply();
            } else {
                region = prefs.getString("region", "");
            }
        } catch (Exception e) {
            region = prefs.getString("region", "");
        }

        return region;
    }

    public static String getSimRegion(Context context) {
        String simRegion = null;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The result is null when the lookup throws, and otherwise whatever the platform
            // reports, empty included, when no SIM country is known.
            simRegion = manager.getSimCountryIso();
            if (!TextUtils.isEmpty(simRegion)) {
                simRegion = simRegion.toUpperCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return simRegion;
    }
}
