// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the members the app calls, each writing the call to the Android log.
package com.inmobi.media;

import android.util.Log;
import android.view.View;
import java.lang.ref.WeakReference;

public class o8_2 {
    public static void a(o8_2 helper, c8 asset, View view) {
        Log.d("InMobi", "o8_2.a");
    }

    public static void a(WeakReference reference) {
        Log.d("InMobi", "o8_2.a");
    }

    public static void b(WeakReference reference) {
        Log.d("InMobi", "o8_2.b");
    }
}
