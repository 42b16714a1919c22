/*
 * Reads extractor plugin switches from SharedPreferences. isReportEnabled requires both a stored
 * switch in pref.switches and a random sample kept in plugin.local. The other getters return
 * stored values, with fixed defaults when a key is absent.
 */
package com.pelnevel.premium.plugin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public class PluginReportConfig {

    private static boolean needReport;
    private static boolean pendingInit = true;

    private static final long MIN_REPORT_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    private static boolean rollReportSample() {
        // nextInt(100) yields 0 to 99 and only 99 exceeds 98, so the sample passes about once in a
        // hundred rolls.
        return new Random().nextInt(100) > 98;
    }

    public static boolean isReportEnabled(Context context) {
        SharedPreferences localSp = context.getSharedPreferences("plugin.local", Context.MODE_PRIVATE);
        // The first call in a process rolls a new sample and stores it; later calls reread the
        // stored value, so each process start replaces the previous decision.
        if (pendingInit) {
            needReport = rollReportSample();
            pendingInit = false;
            localSp.edit().putBoolean("key.is_need_report", needReport).apply();
        } else {
            needReport = localSp.getBoolean("key.is_need_report", false);
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("pref.switches", Context.MODE_PRIVATE);
        boolean supportReport = sharedPreferences.getBoolean("key.extractor_plugin_report_data_v1", false);
        // Reporting needs both the switch, which defaults to off, and a passing sample.
        return supportReport && needReport;
    }

    public static boolean isYoutubeRetryEnabled(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("pref.switches", Context.MODE_PRIVATE);
        // Retry stays enabled when the switch has never been stored.
        return sharedPreferences.getBoolean("key.extractor_youtube_retry_enable", true);
    }

    public static String getReportUrl(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("pref.switches", Context.MODE_PRIVATE);
        return sharedPreferences.getString("key.extractor_report_url", "http://api.collector.example/log-collector/log/collector/extractor");
    }

    public static boolean isPluginDisabled(Context context) {
        return false;
    }
}
