/*
 * Stand-in for Crashlytics (not served by any registry here): log lines go to the Android log
 * instead of a crash reporting service. Only the members that the app calls.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
