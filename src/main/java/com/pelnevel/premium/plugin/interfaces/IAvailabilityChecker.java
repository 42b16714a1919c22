package com.pelnevel.premium.plugin.interfaces;

/**
 * Whether extraction is available in the device's region.
 */
public interface IAvailabilityChecker {
    void check();

    boolean checkAndWait(long maxWaitingTime);

    boolean isAvailable(boolean value);

    void setLogger(Object callback);
}
