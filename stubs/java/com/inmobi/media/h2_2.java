// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the members the app calls, each writing the call to the Android log.
package com.inmobi.media;

import android.os.Handler;
import android.util.Log;

import java.util.Map;

public class h2_2 {
    public static void a(e5_2 callback, String url, boolean flag, w1_2 parent) {
        Log.d("InMobi", "h2_2.a");
    }

    public static void b(e5_2 callback, String url, boolean flag, w1_2 parent) {
        Log.d("InMobi", "h2_2.b");
    }

    public static void a(String url, Map params, boolean flag, e5_2 callback, w1_2 parent) {
        Log.d("InMobi", "h2_2.a");
    }

    public static class b_2 {
        public static void a(f2_2 host, b_2 target, Handler handler) {
            Log.d("InMobi", "h2_2.b_2.a");
        }
    }
}
