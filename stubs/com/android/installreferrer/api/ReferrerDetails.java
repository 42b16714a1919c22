// Stand-in for the Play install-referrer library's ReferrerDetails (not on Maven Central): the referrer the
// Play Store holds for this install.
package com.android.installreferrer.api;

/**
 * This holds only the referrer, while the library's class also gives click and install timestamps.
 */
public class ReferrerDetails {
    private final String installReferrer;

    ReferrerDetails(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }
}
