// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the members the app calls, each writing the call to the Android log.
package com.inmobi.media;

import android.content.Context;
import android.util.Log;

public class w0_2$c {
    public static void a(Context context, w0_2$c helper) {
        Log.d("InMobi", "w0_2$c.a");
    }
}
