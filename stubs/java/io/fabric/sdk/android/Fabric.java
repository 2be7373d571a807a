/*
 * Stand-in for Fabric (not served by any registry here): there is no crash reporting service to
 * start, so with() does nothing. Only the members that the app calls.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
