// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the members the app calls, each writing the call to the Android log.
package com.inmobi.media;

import android.media.MediaPlayer;
import android.util.Log;

public class j9 {
    public static void b(j9 player) {
        Log.d("InMobi", "j9.b");
    }

    public static void c(j9 player, MediaPlayer mp, int width, int height) {
        Log.d("InMobi", "j9.c");
    }
}
