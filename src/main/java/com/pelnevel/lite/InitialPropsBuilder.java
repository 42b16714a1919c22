/*
 * Assembles the props handed to the React Native root as three sections, profile, appConfig and
 * data, each serialized to its own JSON string. buildInitialPropsBundle puts the three strings in
 * a Bundle that MainActivity uses as launch options. buildInitialPropsJson nests the same strings
 * in one JSON object that MainApplication sends to JavaScript when referrer data changes. Each
 * section builder reports a JSONException and returns whatever keys it had added before the
 * failure.
 */
package com.pelnevel.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import com.pelnevel.core.R;
import com.pelnevel.lite.util.RandomIdHolder;
import com.pelnevel.lite.util.RegionUtils;
import com.pelnevel.lite.util.UdidProvider;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialPropsBuilder {

    public static String buildInitialPropsJson() {
        MainApplication application = MainApplication.getInstance();

        JSONObject jsonObject = new JSONObject();
        try {
            // Each value is a JSON string rather than a nested object, so the receiver must parse
            // twice: first the outer object, then each section.
            jsonObject.put("profile", buildProfileJson(application));
            jsonObject.put("appConfig", buildAppConfigJson(application));
            jsonObject.put("data", buildDataJson(application));
        } catch (JSONException e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }
        return jsonObject.toString();
    }

    /**
     * Unlike the JSON form, these Bundle puts cannot throw, so no try block is needed.
     */
    public static Bundle buildInitialPropsBundle() {
        MainApplication application = MainApplication.getInstance();

        Bundle bundle = new Bundle();
        bundle.putString("profile", buildProfileJson(application));
        bundle.putString("appConfig", buildAppConfigJson(application));
        bundle.putString("data", buildDataJson(application));
        return bundle;

    }

    /**
     * Profile covers device and install identity: the udid, the FCM token, the language, two
     * region values, a random id, the chosen utm_source, and for each referrer source the raw
     * referrer plus five UTM values.
     */
    private static String buildProfileJson(Context context) {
        JSONObject profileJson = new JSONObject();
        try {
            profileJson.put("u", UdidProvider.getUdid(context));
            // JSONObject.put with a null value removes the key, so a missing token, referrer or
            // UTM value is absent from the output rather than written as null.
            profileJson.put("fcm_token", AppPreferences.getFcmToken());
            profileJson.put("lang", Locale.getDefault().getLanguage());
            profileJson.put("region", RegionUtils.getRegion(context));
            profileJson.put("networkCountryIso", RegionUtils.getNetworkRegion(context));
            profileJson.put("random_id", RandomIdHolder.getRandomId());
            profileJson.put("$utm_source", AppPreferences.getUtmSource());
            // Keys without a suffix come from GP_BROADCAST. The block below repeats them with a
            // "2" suffix for GP_REFERRER_API.
            profileJson.put("gp_utm_source", ReferrerManager.getInstance(context).getValue(ReferrerManager.UtmParameter.UTM_SOURCE, ReferrerManager.ReferrerSource.GP_BROADCAST));
            profileJson.put("gp_utm_medium", ReferrerManager.getInstance(context).getValue(ReferrerManager.UtmParameter.UTM_MEDIUM, ReferrerManager.ReferrerSource.GP_BROADCAST));
            profileJson.put("gp_utm_term", ReferrerManager.getInstance(context).getValue(ReferrerManager.UtmParameter.UTM_TERM, ReferrerManager.ReferrerSource.GP_BROADCAST));
            profileJson.put("gp_utm_content", ReferrerManager.getInstance(context).getValue(ReferrerManager.UtmParameter.UTM_CONTENT, ReferrerManager.ReferrerSource.GP_BROADCAST));
            profileJson.put("gp_utm_campaign", ReferrerManager.getInstance(context).getValue(ReferrerManager.UtmParameter.UTM_CAMPAIGN, ReferrerManager.ReferrerSource.GP_BROADCAST));
            profileJson.put("gp_referrer", ReferrerManager.getInstance(context).getSavedReferrer(ReferrerManager.ReferrerSource.GP_BROADCAST));

            profileJson.put("gp_utm_source2", ReferrerManager.getInstance(context).getValue(ReferrerManager.UtmParameter.UTM_SOURCE, ReferrerManager.ReferrerSource.GP_REFERRER_API));
            profileJson.put("gp_utm_medium2", ReferrerManager.getInstance(context).getValue(ReferrerManager.UtmParameter.UTM_MEDIUM, ReferrerManager.ReferrerSource.GP_REFERRER_API));
            profileJson.put("gp_utm_term2", ReferrerManager.getInstance(context).getValue(ReferrerManager.UtmParameter.UTM_TERM, ReferrerManager.ReferrerSource.GP_REFERRER_API));
            profileJson.put("gp_utm_content2", ReferrerManager.getInstance(context).getValue(ReferrerManager.UtmParameter.UTM_CONTENT, ReferrerManager.ReferrerSource.GP_REFERRER_API));
            profileJson.put("gp_utm_campaign2", ReferrerManager.getInstance(context).getValue(ReferrerManager.UtmParameter.UTM_CAMPAIGN, ReferrerManager.ReferrerSource.GP_REFERRER_API));
            profileJson.put("gp_referrer2", ReferrerManager.getInstance(context).getSavedReferrer(ReferrerManager.ReferrerSource.GP_REFERRER_API));
        } catch (JSONException e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }

        return profileJson.toString();
    }

    private static String buildDataJson(Context context) {
        JSONObject dataJson = new JSONObject();

        try {
            SharedPreferences data = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            // The flag is stored as a string, so the default is the text "false", not a boolean.
            dataJson.put("isnight", data.getString("isnight", "false"));
        } catch (JSONException e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }

        return dataJson.toString();

    }

    private static String buildAppConfigJson(Context context) {
        JSONObject appConfigJson = new JSONObject();
        try {
            Resources resources = context.getResources();
            // The package name, plus the deeplink scheme and the app name from string resources.
            appConfigJson.put("pn", context.getApplicationContext().getPackageName());
            appConfigJson.put("scheme", resources.getString(R.string.deeplink_scheme));
            appConfigJson.put("name", resources.getString(R.string.app_name));
        } catch (JSONException e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }
        return appConfigJson.toString();
    }

}
