package com.pelnevel.lite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for the app's background work, and drops a process-wide static as a process restart would. */
final class AppTestSupport {

    /**
     * Drains the main looper, then checks the condition, every 20 ms for up to 10 s.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idle first, so results posted to the main thread are visible to the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is tested only after a check, so one last check always follows the
            // final idle.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the app's OkHttp calls have finished, callbacks included. */
    static void awaitHttpIdle() {
        // Both running and queued calls must be zero. A queued call alone still counts as busy.
        await(() -> MainApplication.getInstance().getOkHttpClient().dispatcher().runningCallsCount()
                + MainApplication.getInstance().getOkHttpClient().dispatcher().queuedCallsCount() == 0);
    }

    /**
     * Nulls a static reference field, private ones included. The null receiver selects the static
     * field.
     */
    static void clearStatic(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
