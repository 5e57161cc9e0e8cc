/*
 * Runnable that holds a native ad load listener and an error, and defers the call m_2.S(listener,
 * error) until it runs, for example after being posted to another thread.
 */
package com.applovin.impl.sdk.utils;

import com.applovin.impl.sdk.AppLovinError;
import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdLoadListener;

public final class NativeAdLoadErrorTask
        implements Runnable {

    public final AppLovinNativeAdLoadListener listener;
    public final AppLovinError error;

    public NativeAdLoadErrorTask(AppLovinNativeAdLoadListener listener, AppLovinError error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public final void run() {
        m_2.S(listener, error);
    }
}
