// Stand-in for the SafeDK ad-monitoring SDK's logger (not served by any registry):
// the app only logs through it, so it writes to the Android log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
