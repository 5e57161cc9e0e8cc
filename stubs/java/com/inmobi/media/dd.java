// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the members the app calls, each writing the call to the Android log.
package com.inmobi.media;

import android.util.Log;
import java.util.Map;

public class dd {
    public static void a(Map map) {
        Log.d("InMobi", "dd.a");
    }

    public static void b(Map map) {
        Log.d("InMobi", "dd.b");
    }
}
