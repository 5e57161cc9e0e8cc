// Stand-in for an internal class of the AppLovin SDK under the name the app's code uses (the served SDK's
// internals differ): just the members the app calls; ad work itself is only written to the Android log.
package com.applovin.impl.sdk.utils;

import com.applovin.impl.sdk.AppLovinError;
import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdLoadListener;

public class m_2 {
    public static void S(AppLovinNativeAdLoadListener listener, AppLovinError error) {
        if (listener != null)
            listener.onNativeAdLoadFailed(error);
    }
}
