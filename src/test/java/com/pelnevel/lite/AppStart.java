package com.pelnevel.lite;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.pelnevel.lite.util.UdidProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.server.AvailabilityServer;
import stubs.server.PushTokenServer;
import testsupport.OfflineWeb;

/**
 * Starts the app as its host does, in Robolectric: MainApplication, then MainActivity created and resumed.
 * Prints the registered native modules and the root component with its launch options; with
 * -Dstart="MODULE METHOD ARG..." it then calls that native module method as JS would and prints what its
 * promise settles with and the events sent to JS. The stand-in servers of stubs/ answer for their hosts.
 * Run: mvn -o -q test -Dtest=AppStart -Dstart="STUI testUrl https://www.youtube.com/watch?v=aqz-KE-bpKQ"
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final ProxySelector SYSTEM = ProxySelector.getDefault();
    private static AvailabilityServer availability;
    private static PushTokenServer push;
    private static OfflineWeb tls;
    /** Host to stand-in server port; clients built meanwhile keep this selector, so it is emptied, not swapped. */
    private static final Map<String, Integer> PORTS = new ConcurrentHashMap<>();

    @BeforeClass
    public static void servers() throws IOException {
        availability = AvailabilityServer.start(0, Collections.emptyList(), 3600);
        push = PushTokenServer.start();
        PORTS.put("service.example", availability.getPort());
        // https to the push host: the TLS ends in OfflineWeb, which passes the request on to the stand-in. Its
        // proxy settings are cleared again, so other hosts are reached as before.
        tls = OfflineWeb.start().forward("push.app.example", push.port());
        // Reads the port that OfflineWeb set as https.proxyPort. This must happen before the loop
        // below clears that property.
        PORTS.put("push.app.example", Integer.getInteger("https.proxyPort"));
        for (String name : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(name);
        }
        // Only hosts in PORTS are sent to a loopback HTTP proxy. All other hosts go to the saved
        // selector.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                Integer port = PORTS.get(uri.getHost());
                return port == null ? SYSTEM.select(uri) : Collections.singletonList(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @AfterClass
    public static void stopServers() {
        PORTS.clear();
        availability.close();
        push.close();
        tls.close();
    }

    @Test
    public void start() throws Exception {
        // setup() runs the activity through create, start, resume and making it visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CatalystInstance bridge = MainApplication.getInstance().getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getCatalystInstance();
        for (NativeModule module : bridge.getNativeModules()) {
            System.out.println("native module " + module.getName() + " (" + module.getClass().getName() + ")");
        }
        ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("root component " + root.getJSModuleName());
        Bundle options = root.getAppProperties();
        for (String key : options.keySet()) {
            System.out.println("  " + key + " = " + options.get(key));
        }
        String udid = UdidProvider.getUdid(activity);
        // Polls for up to 100 * 50 ms = 5 s for the push-token report. If none arrives, null is
        // printed.
        for (int i = 0; i < 100 && push.device(udid) == null; i++) {
            Thread.sleep(50);
        }
        System.out.println("push token report received: " + push.device(udid));

        String call = System.getProperty("start", "").trim();
        if (call.isEmpty()) {
            return;
        }
        // Word 0 is the module, word 1 the method, and the rest are string arguments. With fewer
        // than two words, indexing throws.
        String[] words = call.split("\\s+");
        // The count before the call, so only events sent by this call are printed.
        int events = bridge.getJSCalls().size();
        PromiseImpl promise = bridge.invoke(words[0], words[1], (Object[]) Arrays.copyOfRange(words, 2, words.length));
        long end = System.currentTimeMillis() + 120_000;
        // The main looper is drained each round so that posted work runs. The wait lasts up to 120
        // s. With a null promise the body runs once.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (promise != null && !promise.await(50) && System.currentTimeMillis() < end);
        System.out.println(words[0] + "." + words[1] + Arrays.toString(Arrays.copyOfRange(words, 2, words.length))
                + (promise == null ? "" : " -> " + promise));
        for (CatalystInstance.JSCall js : bridge.getJSCalls().subList(events, bridge.getJSCalls().size())) {
            System.out.println("to JS: " + js);
        }
    }
}
