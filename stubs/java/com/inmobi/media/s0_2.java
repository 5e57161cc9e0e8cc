// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the members the app calls, each writing the call to the Android log.
package com.inmobi.media;

import android.app.ApplicationExitInfo;
import android.util.Log;

public class s0_2 {
    public static void a(s0_2 helper, ApplicationExitInfo exitInfo) {
        Log.d("InMobi", "s0_2.a");
    }

    public static void a(s0_2 helper) {
        Log.d("InMobi", "s0_2.a");
    }
}
