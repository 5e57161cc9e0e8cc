// Stand-in for the InMobi ads SDK's public class of this name (the SDK is not served by any registry):
// just the members the app calls.
package com.inmobi.ads;

import android.util.Log;

public class InMobiBanner {
    public void refreshBanner() {
        Log.d("InMobi", "InMobiBanner.refreshBanner");
    }
}
