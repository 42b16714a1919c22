package com.pelnevel.premium.plugin.interfaces;

/**
 * Whether extraction is available in the device's region.
 */
public interface IAvailabilityChecker {
}
