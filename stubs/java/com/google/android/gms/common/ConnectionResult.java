/*
 * Stand-in for Google Play services (not served by any registry here, and the served parts answer
 * only on a device with Google's Play services app). Only the members that the app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
