/*
 * Starts the app process. It keeps a static handle to itself, loads native libraries, starts the
 * install-referrer lookup and FCM token sync, sets the analytics user id to the device udid, and
 * hands itself to AppContext. It owns the React Native host and its package list, a shared
 * main-thread Handler, and a lazily built OkHttpClient that is set up to offer TLS 1.2 on Android
 * before 5.1. updateInitialProps rebuilds the initial props and pushes them to JavaScript as an
 * "updateInitialProps" event; ReferrerManager triggers it after storing new referrer data.
 */
package com.pelnevel.lite;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.airbnb.android.react.lottie.LottiePackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.soloader.SoLoader;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.reactnativecommunity.cookies.CookieManagerPackage;
import com.pelnevel.lite.fcm.TokenReporter;
import com.pelnevel.lite.util.Tls12SocketFactory;
import com.pelnevel.lite.util.UdidProvider;

import app.context.AppContext;
import app.module.VideoFilesPackage;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Bound to the main looper when the class loads, so work posted from any thread runs on the UI
     * thread.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static MainApplication instance;

    /**
     * Hook for setting up the React instance; currently does nothing.
     */
    private static void initReactInstance(final Context context, ReactInstanceManager reactInstanceManager) {
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    private void initReferrerTracking() {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // An empty referrer fails the non-empty check in handleReferrer, so this call
                // stores and parses nothing.
                ReferrerManager.getInstance(getApplicationContext()).handleReferrer("", ReferrerManager.ReferrerSource.GP_BROADCAST);
            }
        });
    }

    private void initFirebaseMessaging() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // The lookup runs asynchronously, and the listener fires only on success, so a failed
        // lookup leaves the stored token untouched.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult iidResult) {
                String token = AppPreferences.getFcmToken();
                // The token is saved and reported only when none is stored or it differs from the
                // new one. On a first launch with no saved token, for example, it is always
                // reported.
                if (token != null && TextUtils.equals(token, iidResult.getToken())) {
                } else {
                    AppPreferences.saveFcmToken(iidResult.getToken());
                    TokenReporter.getInstance().report();
                }
            }
        });
    }

    private void fetchInstallReferrer() {
        // The referrer lookup runs on a plain background thread. Any error, including one from
        // setting up the Install Referrer client, is reported instead of crashing the process.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ReferrerManager.getInstance(getApplicationContext()).fetchInstallReferrer();
                } catch (Throwable e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                }
            }
        }).start();
    }

    private final ReactNativeHost mReactNativeHost =
            new ReactNativeHost(this) {
                @Override
                public boolean getUseDeveloperSupport() {
                    // Developer support is off, so the bundled JavaScript is used rather than a
                    // dev server.
                    return false;
                }

                @Override
                protected List<ReactPackage> getPackages() {
                    // Autolinked packages come first, and the manually added packages are appended
                    // after them.
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    packages.add(new AppReactPackage());
                    packages.add(new VideoFilesPackage());
                    packages.add(new d.b.d_2());
                    packages.add(new CookieManagerPackage());
                    packages.add(new LottiePackage());
                    return packages;
                }

                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }
            };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so that classes in secondary dex files can
        // load on older Android versions.
        androidx.multidex.MultiDex.install(this);
    }

    private static OkHttpClient okHttpClient;

    /**
     * The client is built once and cached in a static field; later calls return the same client.
     */
    public OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            configureTls(builder);
            okHttpClient = builder.build();
        }
        return okHttpClient;
    }

    public void updateInitialProps() {
        WritableMap writableMap = new WritableNativeMap();
        writableMap.putString("initialProps", InitialPropsBuilder.buildInitialPropsJson());
        JsEventEmitter.getInstance().sendEvent("updateInitialProps", writableMap);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set before anything else so that getInstance works for the helpers
        // called below, which read preferences and the host through it.
        instance = this;
        // SoLoader is set up before the React host is touched, because React Native loads its
        // native code through it.
        SoLoader.init(this, false);
        initReactInstance(this, getReactNativeHost().getReactInstanceManager());
        fetchInstallReferrer();
        initReferrerTracking();
        initFirebaseMessaging();
        Context appContext = getApplicationContext();
        String udid = UdidProvider.getUdid(appContext);
        FirebaseAnalytics.getInstance(appContext).setUserId(udid);
        AppContext.setContext(this);
    }

    private void configureTls(OkHttpClient.Builder clientBuilder) {
        // API 22 and later return early and keep the default setup; only older versions get the
        // TLS 1.2 socket factory below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null arguments select the default key managers, trust managers and random source.
            sslContext.init(null, null, null);
            TrustManagerFactory fac = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            fac.init((KeyStore) null);
            TrustManager[] trustManagers = fac.getTrustManagers();
            // OkHttp needs exactly one X509TrustManager alongside a custom socket factory. Any
            // other set aborts here and is reported, leaving the builder unchanged.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build();
            // Connection specs are tried in order: TLS 1.2 with modern ciphers, then compatible
            // TLS, then cleartext.
            List<ConnectionSpec> specs = new ArrayList<>();
            specs.add(cs);
            specs.add(ConnectionSpec.COMPATIBLE_TLS);
            specs.add(ConnectionSpec.CLEARTEXT);

            clientBuilder.sslSocketFactory(new Tls12SocketFactory(sslContext.getSocketFactory()), trustManager)
                    .connectionSpecs(specs);
        } catch (Exception exc) {
            com.crashlytics.android.Crashlytics.logException(exc);
        }
    }
}
