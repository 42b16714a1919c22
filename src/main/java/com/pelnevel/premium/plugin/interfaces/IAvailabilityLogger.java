package com.pelnevel.premium.plugin.interfaces;

/**
 * Callback pair for a failed outcome (code, error, message) or a successful one (code, elapsed).
 */
public interface IAvailabilityLogger {
   void onFail(int code, String error, String message);

   void onSuc(int code, long elapsed);
}
