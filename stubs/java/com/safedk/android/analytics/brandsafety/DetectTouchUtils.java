// Stand-in for the SafeDK ad-monitoring SDK's touch tracker (not served by any registry):
// the SDK records touches on ad web views; here each touch is written to the Android log.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;
import android.webkit.WebView;
import com.safedk.android.utils.Logger;

public class DetectTouchUtils {
    public static void webViewOnTouch(String sdkPackage, WebView view, MotionEvent event) {
        if (event != null)
            Logger.d("touch " + sdkPackage + " action=" + event.getActionMasked());
    }
}
