package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (not on Maven Central): the result code the app checks.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
