// Stand-in for React Native's com.facebook.react.bridge.PromiseImpl: the bridge hands it to a
// @ReactMethod and keeps what it settles with (as the JS promise would), first settlement wins.
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PromiseImpl implements Promise {
    private final CountDownLatch mSettled = new CountDownLatch(1);
    private volatile Object mValue;
    private volatile Throwable mError;
    private volatile int mSettleCount;

    @Override
    public void resolve(Object value) {
        settle(value, null);
    }

    @Override
    public void reject(Throwable throwable) {
        settle(null, throwable);
    }

    private synchronized void settle(Object value, Throwable error) {
        if (mSettleCount++ == 0) {
            mValue = value;
            mError = error;
            mSettled.countDown();
        }
    }

    /** Waits for the promise to settle; false when it has not within the time. */
    public boolean await(long timeoutMillis) throws InterruptedException {
        return mSettled.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public boolean isSettled() {
        return mSettled.getCount() == 0;
    }

    public Object getValue() {
        return mValue;
    }

    public Throwable getError() {
        return mError;
    }

    /** How often the native side tried to settle it; JS ignores all but the first. */
    public int getSettleCount() {
        return mSettleCount;
    }

    @Override
    public String toString() {
        if (!isSettled()) {
            return "pending";
        }
        return mError != null ? "rejected: " + mError : "resolved: " + mValue;
    }
}
