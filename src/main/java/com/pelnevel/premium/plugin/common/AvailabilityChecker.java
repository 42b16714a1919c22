/*
 * Decides whether a remote service reports the feature as available, caches the answer and can
 * defer to a copy of this class loaded through a plugin class loader. with() builds one shared
 * instance whose constructor calls check(), which posts checkStart to the main looper. checkStart
 * starts a worker thread that runs doCheck, which consults AvailabilityCache, otherwise requests
 * the availability endpoint, and then posts checkDone back to the main looper. checkDone either
 * releases the latch that checkAndWait blocks on or, with no definitive answer, schedules a retry
 * with a doubling delay. isAvailable reads the shared result but prefers the plugin copy's answer,
 * obtained by reflection.
 */
package com.pelnevel.premium.plugin.common;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import app.http.HttpResponse;
import com.pelnevel.premium.plugin.interfaces.IAvailabilityChecker;
import com.pelnevel.premium.plugin.interfaces.IAvailabilityLogger;
import com.pelnevel.premium.plugin.utils.AvailabilityCache;
import com.pelnevel.premium.plugin.utils.HttpClientUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AvailabilityChecker implements IAvailabilityChecker {
    /**
     * Method names looked up by reflection on the plugin copy in loadPluginImpl and
     * getResultFormPlugin, so renaming those public methods means changing these strings too.
     */
    public static final String METHOD_SETLOGGER = "setLogger";
    public static final String METHOD_WITH = "with";
    public static final String METHOD_IS_AVAILABLE = "isAvailable";
    public static final String TAG = "AvailabilityChecker";
    private static volatile AvailabilityChecker instance;
    /**
     * Status code of the latest availability request, set on the worker thread on each attempt; it
     * stays 0 when no response or HttpException arrived.
     */
    public static int sHttpStatus = 0;
    /**
     * Captures the digits after max-age=, so "public, max-age=3600" yields 3600.
     */
    private static final Pattern MAX_AGE_PATTERN = Pattern.compile("max-age=(\\d+)");
    private Runnable checkStart = new Runnable() {
        @Override
        public void run() {
            // checkStart can be posted several times, by check() and by retries; this guard keeps
            // it to one worker at a time and stops it once an answer exists.
            if (checkInProgress || result != null) {
                return;
            }

            checkInProgress = true;
            new Thread(doCheck).start();
        }
    };
    private Runnable doCheck = new Runnable() {
        @Override
        public void run() {
            try {
                // A cached positive answer skips the network; a cached false, or an exception
                // while reading the cache, falls through to the request below.
                boolean availability = AvailabilityCache.loadAvailability(context, true);
                if (availability) {
                    result = true;
                    handler.post(checkDone);
                    return;
                }
            } catch (Exception e) {

            }

            long maxAge = 0;
            int statusCode = 0;
            String error = "";
            Uri parse = null;
            try {
                String networkCountryIso = getNetworkCountryIso();
                Log.i(TAG, "networkCountryIso is " + networkCountryIso);
                parse = Uri.parse("http://service.example/availability");
                // The country is added only when telephony reports one, upper-cased, so "us"
                // becomes networkCountryIso=US.
                if (!TextUtils.isEmpty(networkCountryIso)) {
                    parse = parse.buildUpon().appendQueryParameter("networkCountryIso", networkCountryIso.toUpperCase()).build();
                }

                Map<String, String> header = new HashMap<>();
                header.put("Accept-Language", Locale.getDefault().toString());
                HttpResponse response =
                        HttpClientUtils.get(parse.toString(), header, null);
                if (response != null) {
                    statusCode = response.getStatusCode();
                    maxAge = getMaxAge(response);
                }
            } catch (HttpException e) {
                statusCode = e.getStatusCode();
                error = Log.getStackTraceString(e);
            } catch (Throwable e) {
                Log.w(TAG, "request availability api failed", e);
                error = Log.getStackTraceString(e);
            }

            sHttpStatus = statusCode;
            // Only 418 (unavailable), 200 and 204 (available) are definitive and get cached with
            // the max-age value. Any other code, including 0 after a failed request, leaves result
            // null, so checkDone schedules a retry.
            if (statusCode == 418 || statusCode == 200 || statusCode == 204) {
                result = statusCode == 418 ? false : true;
                AvailabilityCache.saveAvailability(context, result, maxAge);
                Log.d(TAG, "Availability: " + result);
                logSuc(statusCode, maxAge);
            } else {
                logFail(statusCode, error, parse != null ? parse.toString() : null);
            }
            handler.post(checkDone);
        }
    };
    private IAvailabilityLogger logger;
    /**
     * The copy of this class from a plugin class loader, obtained through its static with(); it is
     * typed Object because its class is not this loader's class.
     */
    private Object pluginChecker;

    /**
     * The max-age directive of the Cache-Control header, 0 without one.
     */
    private int getMaxAge(HttpResponse response) {
        int age = 0;
        String header = response.getHeader("Cache-Control");
        if (TextUtils.isEmpty(header)) {
            return age;
        }
        try {
            Matcher matcher = MAX_AGE_PATTERN.matcher(header);
            if (matcher.find()) {
                // A number too large for an int makes parseInt throw; the empty catch then keeps
                // age at 0.
                age = Integer.parseInt(matcher.group(1));
            }
        } catch (Exception e) {
        }

        return age;
    }

    private void logFail(int code, String stacktrace, String api) {
        if (logger == null) {
            return;
        }

        logger.onFail(code, stacktrace, api);
    }

    private void logSuc(int code, long maxAge) {
        if (logger == null) {
            return;
        }

        logger.onSuc(code, maxAge);
    }

    /**
     * The context is set before check() posts checkStart, which may run at once on the main
     * looper when this is called from another thread.
     */
    private AvailabilityChecker(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext();
        }
        check();
    }

    private String getNetworkCountryIso() {
        String ret = "";
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                ret = tm.getNetworkCountryIso();
            }
        } else {
            Log.w(TAG, "context is null");
        }

        return ret;
    }

    /**
     * Null until a definitive answer; volatile because the worker thread writes it and callers on
     * any thread read it. Once it is set, check() and checkStart do nothing more.
     */
    private volatile Boolean result;

    /**
     * Returns null when no plugin is loaded, when the plugin copy came from this same class
     * loader, or when the reflective call fails, so the caller falls back to the local result.
     * The plugin answers value while it has no definitive result of its own.
     */
    private Boolean getResultFormPlugin(boolean value) {
        if (pluginChecker == null) {
            return null;
        }

        // not plugin impl
        if (this.getClass().getClassLoader() == pluginChecker.getClass().getClassLoader()) {
            return null;
        }

        try {
            return (Boolean) pluginChecker.getClass().getMethod(METHOD_IS_AVAILABLE, boolean.class).invoke(pluginChecker, value);
        } catch (Throwable t) {

        }

        return null;
    }

    private Runnable checkDone = new Runnable() {
        @Override
        public void run() {
            // checkInProgress is read and written only on the main looper, by checkStart and this
            // runnable.
            checkInProgress = false;
            if (result == null) {
                scheduleNextCheck();
            } else {
                // The latch starts at one and is released on the first definitive answer, so later
                // awaits return at once.
                countDownLatch.countDown();
            }
        }
    };

    /**
     * Seconds before the next retry, doubled on each failure and never reset: 2, 4, 8 … up to 512
     * at the ninth failure and every one after it.
     */
    private int checkDelayFactor = 1;
    private boolean checkInProgress = false;

    private void scheduleNextCheck() {
        checkDelayFactor = Math.min(checkDelayFactor * 2, 512);
        handler.postDelayed(checkStart, checkDelayFactor * 1000);
    }

    public static AvailabilityChecker with(Context ctx) {

        // Double-checked locking on the volatile instance: the first caller's context builds it,
        // and later calls only supply a context if the first one was null.
        if (instance == null) {
            synchronized (AvailabilityChecker.class) {
                if (instance == null) {
                    instance = new AvailabilityChecker(ctx);
                }
            }
        }

        instance.updateContext(ctx);

        return instance;
    }

    private void updateContext(Context ctx) {
        if (context != null || ctx == null) {
            return;
        }

        context = ctx.getApplicationContext();
    }

    public void check() {
        if (result != null) {
            return;
        }
        handler.post(checkStart);
    }

    /***
     *
     * @param maxWaitingTime maximum time to wait, in milliseconds
     * @return true if the check finished before the waiting time ran out
     */
    public boolean checkAndWait(long maxWaitingTime) {
        if (result != null) {
            return true;
        }
        check();
        try {
            // Returns false on timeout; the check and its retries continue after this returns.
            return countDownLatch.await(maxWaitingTime, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption, then
            // reports false.
            Thread.currentThread().interrupt();
        }

        return false;
    }

    private CountDownLatch countDownLatch = new CountDownLatch(1);

    @Deprecated
    public boolean isAvailable() {
        return this.isAvailable(true);
    }

    /**
     * Bound to the main looper, so checkStart, checkDone and every retry run there whatever thread
     * calls check().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Context context;

    public void loadPluginImpl(ClassLoader cl) {
        try {
            // Loading this class by name from cl gives a separate copy with its own static
            // instance and its own check; the current logger, possibly null, is forwarded, so
            // setLogger has to run first for it to reach the plugin. Any failure is printed and
            // leaves pluginChecker unchanged.
            Class<?> clazz = cl.loadClass(AvailabilityChecker.class.getName());
            pluginChecker = clazz.getMethod(METHOD_WITH, Context.class).invoke(null, context);
            clazz.getMethod(METHOD_SETLOGGER, Object.class).invoke(pluginChecker, logger);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setLogger(Object callback) {
        if (callback == null) {
            return;
        }

        // A null callback keeps the current logger. An object from another class loader that does
        // not implement this loader's interface is wrapped in a dynamic proxy.
        if (callback instanceof IAvailabilityLogger) {
            logger = (IAvailabilityLogger) callback;
        } else {
            logger = (IAvailabilityLogger) Proxy.newProxyInstance(IAvailabilityLogger.class.getClassLoader(),
                    new Class[]{IAvailabilityLogger.class}, new ProxyMethodInvoker(callback));
        }
    }

    private static class ProxyMethodInvoker implements InvocationHandler {
        private Object target;

        public ProxyMethodInvoker(Object t) {
            target = t;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Looks up a public method on the target with the same name and parameter types; if
            // none exists, the exception surfaces in whoever called the logger.
            return target.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
        }
    }

    /**
     * The plugin's definitive answer has priority; value is returned only while neither has a
     * definitive result.
     */
    public boolean isAvailable(boolean value) {
        // The local result, or the default while there is none, is passed to the plugin as its
        // fallback; with local true and the plugin undecided, the answer is true.
        Boolean pluginResult = getResultFormPlugin(result == null ? value : result);
        if (pluginResult != null) {
            return pluginResult;
        }
        return result == null ? value : result;
    }
}
