package com.pelnevel.premium.plugin.common;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.context.AppContext;
import app.extract.core.ExtractorRegistry;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AvailabilityServer;
import testsupport.OfflineWeb;

/** The region availability check with a plugin copy of the checker loaded beside it. */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityCheckerTest {
    private OfflineWeb web;

    @Before
    public void setUp() throws Exception {
        web = OfflineWeb.start();
        reset();
    }

    @After
    public void tearDown() throws Exception {
        reset();
        web.close();
    }

    private static void reset() throws Exception {
        Field instance = AvailabilityChecker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The static instance is cleared before and after each test, so every test builds its own
        // checker.
        instance.set(null, null);
    }

    /** Loads AvailabilityChecker itself, all else from the app's loader, as a plugin would. */
    private static ClassLoader pluginLoader() {
        ClassLoader app = AvailabilityChecker.class.getClassLoader();
        return new ClassLoader(app) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // startsWith also matches nested and anonymous classes (Name$...). They are
                // defined in this same loader, so the copy never mixes with the app's inner
                // classes.
                if (!name.startsWith(AvailabilityChecker.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // A class name may be defined only once per loader; a second defineClass would
                // throw LinkageError.
                Class<?> c = findLoadedClass(name);
                if (c == null) {
                    try (InputStream in = app.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] b = in.readAllBytes();
                        // This gives a second Class object with its own static fields, apart from
                        // the app's AvailabilityChecker.
                        c = defineClass(name, b, 0, b.length);
                    } catch (Exception e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return c;
            }
        };
    }

    @Test
    public void refusedRegionStaysRefusedWhilePluginCheckRuns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        // The network reports "de" while the server refuses "DE", so the region comparison must
        // ignore case.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");
        try (AvailabilityServer server = AvailabilityServer.start(0, Collections.singletonList("DE"), 600)) {
            web.forward("service.example", server.getPort());
            AvailabilityChecker checker = AvailabilityChecker.with(app);
            // Polls for up to 10 s until the app's own checker reports the region unavailable.
            long end = System.currentTimeMillis() + 10000;
            while (checker.isAvailable(true) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            checker.loadPluginImpl(pluginLoader()); // its own check has not run yet
            // Once the plugin copy is loaded, the refusal must still hold and the extractor must
            // turn the URL down.
            assertFalse(ExtractorRegistry.getInstance().getExtractor().test("https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        }
    }
}
