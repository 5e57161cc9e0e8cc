// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the members the app calls, each writing the call to the Android log.
package com.inmobi.media;

import android.util.Log;

public class g6_2 {
    public static void a(g6_2 helper) {
        Log.d("InMobi", "g6_2.a");
    }

    public static void c(g6_2 helper) {
        Log.d("InMobi", "g6_2.c");
    }
}
