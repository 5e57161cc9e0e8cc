// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the members the app calls, each writing the call to the Android log.
package com.inmobi.media;

import android.util.Log;

public class l9 {
    public static void a(b9_2 first, c9_2 second) {
        Log.d("InMobi", "l9.a");
    }
}
