// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the members the app calls, each writing the call to the Android log.
package com.inmobi.media;

import android.util.Log;
import com.google.android.gms.common.ConnectionResult;

public class t6_2 {
    public static void a(ConnectionResult result) {
        Log.d("InMobi", "t6_2.a");
    }
}
