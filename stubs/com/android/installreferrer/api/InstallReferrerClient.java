// Stand-in for the Play install-referrer library's InstallReferrerClient (not on Maven Central). There is no
// Play Store to bind to: the connection answers FEATURE_NOT_SUPPORTED, unless a referrer was set with
// setInstallReferrer (what the Play Store would hold for this install); then it answers OK and
// getInstallReferrer returns it.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

public class InstallReferrerClient {

    private static volatile String storeReferrer;

    private String connectedReferrer;

    private InstallReferrerClient() {
    }

    /** Sets the referrer the stand-in Play Store holds for this install; null: none. */
    public static void setInstallReferrer(String referrer) {
        storeReferrer = referrer;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        connectedReferrer = storeReferrer;
        // The listener is called at once on the calling thread, while the library answers later,
        // after binding to the Play Store service.
        listener.onInstallReferrerSetupFinished(connectedReferrer != null
                ? InstallReferrerResponse.OK : InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (connectedReferrer == null) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        return new ReferrerDetails(connectedReferrer);
    }

    public void endConnection() {
        connectedReferrer = null;
    }

    public static final class Builder {
        private Builder() {
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public interface InstallReferrerResponse {
        int OK = 0;
        int SERVICE_UNAVAILABLE = 1;
        int FEATURE_NOT_SUPPORTED = 2;
    }
}
