package com.android.installreferrer.api;

/**
 * Stand-in for the Play install-referrer library's InstallReferrerStateListener (not on Maven Central).
 */
public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
