// Stand-in for Google Play services' ConnectionResult (not on Maven Central): the result code the app checks.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
