package com.pelnevel.lite;

import static com.pelnevel.lite.AppTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.android.installreferrer.api.InstallReferrerClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Drops the ReferrerManager singleton so each test starts without an instance kept from an
        // earlier test.
        AppTestSupport.clearStatic(ReferrerManager.class, "instance");
    }

    @Test
    public void broadcastReferrerIsStoredAndShownInTheProfile() throws Exception {
        // The upper-case key, the encoded space and the '=' inside a value are all deliberate. The
        // asserts expect "UTM_MEDIUM" to land in gp_utm_medium, "spring%20sale" to become "spring
        // sale", and "a=b" to be kept whole, split only at its first '='.
        String referrer = "utm_source=google&UTM_MEDIUM=cpc&utm_campaign=spring%20sale&utm_content=a=b";
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        await(() -> true);

        // With the instance gone, the profile is built from what was stored, not from the live
        // manager.
        AppTestSupport.clearStatic(ReferrerManager.class, "instance");
        JSONObject profile = profile();
        assertEquals("google", profile.getString("gp_utm_source"));
        assertEquals("cpc", profile.getString("gp_utm_medium"));
        assertEquals("spring sale", profile.getString("gp_utm_campaign"));
        assertEquals("a=b", profile.getString("gp_utm_content"));
        assertEquals(referrer, profile.getString("gp_referrer"));
        assertEquals("google", profile.getString("$utm_source"));
    }

    @Test
    public void installReferrerApiValuesAreStoredAndShown() throws Exception {
        InstallReferrerClient.setInstallReferrer("utm_source=apps&utm_medium=organic");
        try {
            ReferrerManager.getInstance(app).fetchInstallReferrer();
        } finally {
            // Reset in finally, so later tests see no referrer even if the fetch throws.
            InstallReferrerClient.setInstallReferrer(null);
        }

        AppTestSupport.clearStatic(ReferrerManager.class, "instance");
        JSONObject profile = profile();
        // Values from the Install Referrer API go under keys ending in 2, beside the broadcast
        // keys.
        assertEquals("apps", profile.getString("gp_utm_source2"));
        assertEquals("organic", profile.getString("gp_utm_medium2"));
        assertEquals("utm_source=apps&utm_medium=organic", profile.getString("gp_referrer2"));
    }

    private static JSONObject profile() throws Exception {
        // The profile is itself a JSON string inside the initial props JSON, so it is parsed
        // twice.
        return new JSONObject(new JSONObject(InitialPropsBuilder.buildInitialPropsJson()).getString("profile"));
    }
}
