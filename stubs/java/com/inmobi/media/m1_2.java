// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the members the app calls, each writing the call to the Android log.
package com.inmobi.media;

import android.util.Log;

public class m1_2 {
    public static void d(m1_2 helper) {
        Log.d("InMobi", "m1_2.d");
    }

    public static void f(m1_2 helper) {
        Log.d("InMobi", "m1_2.f");
    }
}
