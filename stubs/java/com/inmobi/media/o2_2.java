// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the members the app calls, each writing the call to the Android log.
package com.inmobi.media;

import android.util.Log;

import java.util.List;

public class o2_2 {
    public static class b_2 {
        public static void a(List list) {
            Log.d("InMobi", "o2_2.b_2.a");
        }
    }
}
