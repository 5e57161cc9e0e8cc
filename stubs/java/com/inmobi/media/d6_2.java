// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the members the app calls, each writing the call to the Android log.
package com.inmobi.media;

import android.util.Log;

public class d6_2 {
    public static void a(d6_2 helper, int value) {
        Log.d("InMobi", "d6_2.a");
    }

    public static void b(d6_2 helper) {
        Log.d("InMobi", "d6_2.b");
    }

    public static void c(d6_2 helper) {
        Log.d("InMobi", "d6_2.c");
    }

    public static void d(d6_2 helper) {
        Log.d("InMobi", "d6_2.d");
    }

    public static void e(d6_2 helper) {
        Log.d("InMobi", "d6_2.e");
    }
}
