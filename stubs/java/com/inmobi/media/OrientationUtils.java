// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): just the members the app calls.
package com.inmobi.media;

import android.view.Surface;

public class OrientationUtils {
    public static Orientation fromRotation(int rotation) {
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    public static boolean isPortrait(Orientation orientation) {
        return orientation == Orientation.PORTRAIT;
    }
}
