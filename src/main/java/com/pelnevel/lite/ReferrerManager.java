/*
 * Takes install referrer strings from two sources. For each one it stores the raw string, splits
 * it into query pairs and keeps only the five UTM values. fetchInstallReferrer queries the Install
 * Referrer API unless a utm_source for that source is already known. handleReferrer parses a
 * result, persists it and asks MainApplication to push refreshed props to JavaScript. The
 * singleton loads the saved values for every source once, when it is built.
 */
package com.pelnevel.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches UTM parameters for each referrer source in memory and persists them to the
 * "com.pelnevel.core" preferences.
 */
public final class ReferrerManager {
    @NonNull
    private Context context;
    @NonNull
    private final Map<ReferrerSource, ConcurrentHashMap<String, String>> referrerCache;

    private ReferrerManager(@NonNull Context context) {
        // The singleton holds the application context, so it does not retain whichever activity or
        // service first asked for it.
        this.context = context.getApplicationContext();
        // The outer map is filled here and only read afterward. The per-source maps are concurrent
        // because they are written from the referrer thread and from the main thread.
        referrerCache = new HashMap<>();

        for (ReferrerSource source : ReferrerSource.values()) {
            referrerCache.put(source, loadCache(this.context, source));
        }
    }

    private volatile static ReferrerManager instance = null;

    /**
     * Double-checked locking on a volatile field. Once the instance exists, the context passed on
     * later calls is ignored.
     */
    public static ReferrerManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (ReferrerManager.class) {
                if (instance == null) {
                    instance = new ReferrerManager(context);
                }
            }
        }
        return instance;
    }

    private static String prefixKey(String key, ReferrerSource source) {
        // For example, UTM_SOURCE under GP_REFERRER_API is stored as "gp_referrer_api.utm_source".
        if (source == null) {
            return key;
        }
        return source.getPrefix() + key;
    }

    private void saveReferrer(String referrer, ReferrerSource source) {
        SharedPreferences sp = context.getSharedPreferences("com.pelnevel.core", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The raw referrer is kept under the source prefix plus "referrer", where getSavedReferrer
        // reads it back.
        editor.putString(source.getPrefix() + "referrer", referrer);
        editor.apply();
    }

    public String getValue(UtmParameter utmParameter, ReferrerSource source) {
        if (utmParameter == null || source == null) {
            return null;
        }
        // Reads only the in-memory cache and returns null when that source never supplied the
        // parameter.
        return referrerCache.get(source).get(utmParameter.getKey());
    }

    private void cacheParams(Map<String, String> params, ReferrerSource source) {
        if (params != null && source != null) {
            for (String key : params.keySet()) {
                // Only the five UTM keys are kept, matched without regard to case and stored under
                // their lower-case name.
                UtmParameter param = UtmParameter.fromKey(key);
                if (param == null) {
                    continue;
                }
                referrerCache.get(source).put(param.getKey(), params.get(key));
            }
            // The whole cache for the source is rewritten, not just the new keys. Values from an
            // earlier referrer that are missing from this one are kept.
            persistParams(context, referrerCache.get(source), source);
        }
    }

    private static void persistParams(@NonNull Context context, @NonNull final Map<String, String> params, ReferrerSource source) {
        SharedPreferences sp = context.getSharedPreferences("com.pelnevel.core", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            editor.putString(prefixKey(entry.getKey(), source), entry.getValue());
        }
        editor.apply();
    }

    private static ConcurrentHashMap<String, String> loadCache(@NonNull Context context, ReferrerSource source) {
        ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();
        SharedPreferences sp = context.getSharedPreferences("com.pelnevel.core", Context.MODE_PRIVATE);
        for (UtmParameter param : UtmParameter.values()) {
            String v = sp.getString(prefixKey(param.getKey(), source), null);
            // Null or empty stored values are left out of the cache, so getValue returns null for
            // them.
            if (!TextUtils.isEmpty(v)) {
                cache.put(param.getKey(), v);
            }
        }
        return cache;
    }

    public enum UtmParameter {
        UTM_SOURCE("utm_source"),
        UTM_MEDIUM("utm_medium"),
        UTM_TERM("utm_term"),
        UTM_CONTENT("utm_content"),
        UTM_CAMPAIGN("utm_campaign");

        private final String key;

        UtmParameter(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        private static Map<String, UtmParameter> byKey = new HashMap<>();

        static {
            for (UtmParameter param : UtmParameter.values()) {
                // Lower-casing here and in fromKey makes lookup case-insensitive: "UTM_Source"
                // maps to UTM_SOURCE, and any other key returns null.
                byKey.put(param.getKey().toLowerCase(), param);
            }
        }

        public static UtmParameter fromKey(String key) {
            return key == null ? null : byKey.get(key.toLowerCase());
        }
    }

    public enum ReferrerSource {
        GP_BROADCAST(""),
        GP_REFERRER_API("gp_referrer_api.");

        private final String prefix;

        ReferrerSource(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    public void fetchInstallReferrer() {
        String apiUtmSource = getValue(UtmParameter.UTM_SOURCE, ReferrerSource.GP_REFERRER_API);
        // The API call is skipped once a utm_source from this source is cached. A referrer without
        // utm_source is fetched again on every launch.
        if (!TextUtils.isEmpty(apiUtmSource)) {
            return;
        }
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            Log.v("Channel", "InstallReferrer conneceted");
                            ReferrerDetails response = client.getInstallReferrer();
                            handleReferrer(response.getInstallReferrer(), ReferrerSource.GP_REFERRER_API);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (Throwable thr) {
                            thr.printStackTrace();
                            com.crashlytics.android.Crashlytics.logException(thr);
                        } finally {
                            // The connection is closed whether the read succeeds or throws.
                            client.endConnection();
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Log.w("Channel", "InstallReferrer not supported");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Log.w("Channel", "Unable to connect to the service");
                        break;
                    default:
                        Log.w("Channel", "responseCode not found.");
                }
            }

            //if InstallReferrer remote service disconnected onInstallReferrerServiceDisconnected will be called
            @Override
            public void onInstallReferrerServiceDisconnected() {
                Log.v("Channel", "onInstallReferrerServiceDisconnected()");
            }
        });

    }

    public void handleReferrer(String referrer, ReferrerSource source) {
        String debugReferrer = "";
        if (!TextUtils.isEmpty(debugReferrer)) {
            referrer = debugReferrer;
        }
        // A null source or an empty referrer is ignored entirely.
        if (!TextUtils.isEmpty(referrer) && source != null) {
            Log.v("Channel", "handleReferrer() referrer = " + referrer);
            saveReferrer(referrer, source);
            Map<String, String> params = new HashMap<>();
            // For example, "utm_source=ads&utm_medium=cpc&x=1" gives three pairs. cacheParams then
            // keeps utm_source=ads and utm_medium=cpc and drops x.
            String[] splits = referrer.split("&");
            for (String part : splits) {
                // Splits on the first '=' only, so "a=b=c" keeps "b=c" as the value; a pair with no
                // '=' gets an empty value.
                String[] item = part.split("=", 2);
                if (item.length > 0) {
                    // Uri.decode turns percent-escapes back into characters, so "a%20b" is stored
                    // as "a b".
                    params.put(Uri.decode(item[0]), item.length > 1 ? Uri.decode(item[1]) : "");
                }
            }
            cacheParams(params, source);
            // Props are pushed to JavaScript after every stored referrer, so the UI sees new UTM
            // values without a restart.
            MainApplication.getInstance().updateInitialProps();
        }
    }

    public String getSavedReferrer(ReferrerSource source) {
        return context.getSharedPreferences("com.pelnevel.core", Context.MODE_PRIVATE).getString(source.getPrefix() + "referrer", null);
    }
}
