// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the members the app calls, each writing the call to the Android log.
package com.inmobi.media;

import android.util.Log;
import function.Callback;

public class c0_2 {
    public static void a(Callback callback) {
        Log.d("InMobi", "c0_2.a");
    }

    public static void c(Callback callback) {
        Log.d("InMobi", "c0_2.c");
    }
}
