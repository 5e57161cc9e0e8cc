// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): just the members the app calls.
package com.inmobi.media;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Surface;

public class DeviceInfo {
    /** The screen's rotation as the configuration tells it: landscape counts as 90 degrees. */
    public static int getRotation() {
        return Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Surface.ROTATION_90 : Surface.ROTATION_0;
    }

    public static DisplayMetrics screenInfo() {
        return Resources.getSystem().getDisplayMetrics();
    }
}
