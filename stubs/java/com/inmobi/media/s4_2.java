// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the members the app calls, each writing the call to the Android log.
package com.inmobi.media;

import android.util.Log;
import android.view.View;

public class s4_2 {
    public static void a(s4_2 helper, View view) {
        Log.d("InMobi", "s4_2.a");
    }
}
