// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the members the app calls, each writing the call to the Android log.
package com.inmobi.media;

import android.util.Log;

public class e4_2 {
    public static void a(s9 host, int i, c4_2 config, String s, int i2, long j, id idMask, f4_2 options, boolean z) {
        Log.d("InMobi", "e4_2.a");
    }
}
