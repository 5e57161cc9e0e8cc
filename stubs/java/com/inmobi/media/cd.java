// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the members the app calls, each writing the call to the Android log.
package com.inmobi.media;

import android.util.Log;

public class cd {
    public static void a(cd helper, byte value) {
        Log.d("InMobi", "cd.a");
    }
}
